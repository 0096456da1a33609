/*
 * Shows track labels as single-choice rows, using the rows the base ArrayAdapter builds and
 * restyling each one with the player's primary text color and a 16sp size.
 */
package app.media

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.selvivia.src.R

class TrackAdapter(items: ArrayList<String>, val owner: PlayerControlsView, context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, items) {
    override fun getView(selected: Int, item: View?, parent: ViewGroup): View = (super.getView(selected, item, parent) as TextView).apply {
        setTextColor(owner.getColor(R.color.selvivia_text_primary))
        // Unit 0 means pixels, so the pixel value from getDimension is applied unchanged.
        setTextSize(0, resources.getDimension(R.dimen.sp16))
    }
}
