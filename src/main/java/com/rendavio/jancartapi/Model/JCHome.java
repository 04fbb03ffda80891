package com.rendavio.jancartapi.Model;

import java.util.ArrayList;

public class JCHome {
    public static class JCSlider {
        public String imageUrl;
        public String descr;
        public int position;
        public int type;
        public int value;
        public String name;
        public String actionBarTitle;
        public int sliderId;
    }

    /**
     * Filled from the feed's slider array and its product and category id lists. A slider's type
     * and value refer to a product or category id.
     */
    public ArrayList<JCSlider> sliders;
    public ArrayList<Integer> productIds;
    public ArrayList<Integer> categoryIds;

    /*
[0] => stdClass Object
(
[icon] => https://shop.example/override/rendavio/raceSlider/icon.png
[descr"]
 // => // "",
[position"]
 // => // 1,
[type"]
 // => // 2, //1=product,2=category
[value"]
 // => // "10,11,12", //product ID, category ID
[title] => 한국어 타이틀
)

[1] => stdClass Object
(
[icon] => https://shop.example/override/rendavio/raceSlider/icon_1.png
[descr"]
 // => // "",
[position"]
 // => // 2,
[type"]
 // => // 2, //1=product,2=category
[value"]
 // => // "20", //product ID, category ID
[title] => 한국어 타이틀2
)
)
[products"]
 // => // array( 77, 88 )
[categories"]
 // => // array( 3, 4 )
)
*/
}
