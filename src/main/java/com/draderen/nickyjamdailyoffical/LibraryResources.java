package com.draderen.nickyjamdailyoffical;

/**
 * The resources that the library's controls read, taken from the generated R.
 */
final class LibraryResources {

  static final class Styleable {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
