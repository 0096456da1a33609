package com.selvivia.src

import java.io.File

internal class DeleteFilesOnResult(
    private val files: List<File>,
) : Function1<Unit, Unit> {
    /**
     * The incoming value is ignored; each file is deleted recursively in list order.
     */
    override fun invoke(unit: Unit) {
        for (file in files) {
            file.deleteRecursively()
        }
    }
}
