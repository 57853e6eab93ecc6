/*
 * Holds one share request: a type code plus subject, text and media strings kept in a map under
 * the DATA_ keys. Getters return an empty string or array when a value is unset or has another
 * type.
 */
package com.galvivo.platformhelper

class PlatformShare {
    companion object {
        val SHARE_TYPE = "shareType"
        val SHARE_TEXT = 1
        val SHARE_MEDIA = 2
        val DATA_SUBJECT = "shareSubject"
        val DATA_TEXT = "shareText"
        val DATA_MEDIA = "shareMedia"
    }

    /**
     * Stays 0 unless set; 0 matches neither SHARE_TEXT nor SHARE_MEDIA, so share reports failure.
     */
    var shareType = 0
    private val shareData: HashMap<String, Any> = hashMapOf()

    fun getSubject(): String {
        return shareData[DATA_SUBJECT] as? String ?:""
    }

    fun setSubject(subject: String) {
        shareData[DATA_SUBJECT] = subject
    }

    fun getText(): String {
        return shareData[DATA_TEXT] as? String ?:""
    }

    fun setText(text: String) {
        shareData[DATA_TEXT] = text
    }

    fun getMedia(): Array<String> {
        return shareData[DATA_MEDIA] as? Array<String> ?: arrayOf()
    }

    fun setMedia(media: Array<String>) {
        shareData[DATA_MEDIA] = media
    }
}
