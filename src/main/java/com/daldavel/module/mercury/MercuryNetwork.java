package com.daldavel.module.mercury;

/**
 * The network side of a Mercury view. The views' pages are loaded by their web views; the image
 * banner's click and open logs, the only requests of its own, have no request in this SDK's
 * promotion protocol, so MercuryViewImageBanner stays out of the build (README).
 */
public class MercuryNetwork {
}
