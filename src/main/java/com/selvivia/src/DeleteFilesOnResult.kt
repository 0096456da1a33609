package com.selvivia.src

import java.io.File

internal class DeleteFilesOnResult(
    private val files: List<File>,
) : Function1<Unit, Unit> {
    /**
     * The incoming value is ignored; each file goes through s4.b_2.Z0 in list order.
     */
    override fun invoke(unit: Unit) {
        for (file in files) {
            s4.b_2.Z0(file)
        }
    }
}
