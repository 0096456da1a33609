package com.selvivia.src

import java.io.File

internal class DeleteFilesAction(
    private val files: List<File>,
) : Function0<Unit> {
    /**
     * Each file is deleted recursively in list order; empty lists do nothing.
     */
    override fun invoke() {
        for (file in files) {
            file.deleteRecursively()
        }
    }
}
