package com.selvivia.src

import java.io.File

internal class DeleteFilesAction(
    private val files: List<File>,
) : Function0<Unit> {
    /**
     * Each file goes through s4.b_2.Z0 in list order; empty lists do nothing.
     */
    override fun invoke() {
        for (file in files) {
            s4.b_2.Z0(file)
        }
    }
}
