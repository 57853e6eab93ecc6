package com.daldavel.module.otacertification;

/** The OTA certification module's constants; OTAView implements it and reads none yet. */
public interface Constants {
}
