package com.galvivo.ui.promotion.customreview

/** What the custom review popup shows: texts, the image per orientation and its two buttons. */
class CustomReview(
    val title: String,
    val message: String,
    val portImage: String,
    val landImage: String,
    val isImageAlignmentRight: Boolean,
    val customButtonMessage: String,
    val customButtonUrl: String,
    val reviewButtonMessage: String,
    val reviewButtonUrl: String
)
