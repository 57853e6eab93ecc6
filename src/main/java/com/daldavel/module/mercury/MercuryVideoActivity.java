package com.daldavel.module.mercury;

/**
 * The video screen that a "videoplay" link with a YouTube watch URL opens; it plays the video as
 * MercuryWebVideoActivity does (the developer id extra is not needed by the player).
 */
public class MercuryVideoActivity extends MercuryWebVideoActivity {
}
