/*
 * Wraps whole-file reads, writes, existence checks and deletes. Failures become false or null
 * instead of exceptions, with a local-only warning log. Every method is synchronized on the
 * object, so calls from different threads run one at a time.
 */
package com.galvivo.ui

import java.io.File

/**
 * 파일 읽기/쓰기
 *
 */
object FileStorage {

    /**
     * 대상 파일이 있는지 유무 확인한다.
     *
     * @return True  대상 파일이 존재한다.
     *         False 대상 파일이 존재하지 않는다.
     */
    @Synchronized
    fun isExistFile(targetFile: File): Boolean {
        return try {
            targetFile.run {
                // A directory that exists still gives false.
                exists() && isDirectory.not()
            }
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    fun read(sourceFile: File): ByteArray? {
        return try {
            // Loads the entire file into memory, so large files cost their full size.
            sourceFile.readBytes()
        } catch (e: java.lang.Exception) {
            Logger.wL("FileStorage.read() exception : ${e.message}")
            null
        }
    }

    @Synchronized
    fun write(targetFile: File, contents: ByteArray): Boolean {
        return try {
            // Replaces any existing contents, or creates the file if it is missing.
            targetFile.writeBytes(contents)
            true
        } catch (e: java.lang.Exception) {
            Logger.wL("FileStorage.write() exception : ${e.message}")
            false
        }
    }

    @Synchronized
    fun delete(targetFile: File): Boolean {
        return try {
            // Returns false when the file is absent or cannot be removed.
            targetFile.delete()
        } catch (e: java.lang.Exception) {
            Logger.wL("FileStorage.delete() exception : ${e.message}")
            false
        }
    }
}
