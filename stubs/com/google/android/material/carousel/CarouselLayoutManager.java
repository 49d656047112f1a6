// Stand-in for material's CarouselLayoutManager: this project's code only names the type.
package com.google.android.material.carousel;

public class CarouselLayoutManager {
}
