/*
 * An Android Button that always draws its text in the typeface JCUIHelper returns for
 * "Nexa_Light". Each of the three constructors calls init after super, so the font is applied
 * whether the button is inflated from XML or built in code.
 */
package com.rendavio.jancartui4.Button;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.rendavio.jancartui4.Helper.JCUIHelper;

public class JCNexaLightButton extends Button {

    public JCNexaLightButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public JCNexaLightButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JCNexaLightButton(Context context) {
        super(context);
        init();
    }

    /**
     * Method used to initialize any data needed to operate the custom view
     * properly.
     */
    private void init() {
        Typeface tf = JCUIHelper.getInstance().getTypeface(getContext(),"Nexa_Light");
        this.setTypeface(tf);
    }
}
