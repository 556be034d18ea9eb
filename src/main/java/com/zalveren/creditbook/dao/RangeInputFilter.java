package com.zalveren.creditbook.dao;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps an edit only if the resulting text parses as an int within the bounds.
 */
public class RangeInputFilter implements InputFilter {
    private int minValue;
    private int maxValue;

    public RangeInputFilter(int min,int max){
        this.minValue=min;
        this.maxValue=max;
    }

    // inclusive check; the bounds may be given in either order
    private boolean isInRange(int bound1,int bound2,int value){
        // For example, isInRange(10, 1, 5) and isInRange(1, 10, 5) are both true.
        return bound2>bound1?value>=bound1 && value<=bound2:value>=bound2 && value<=bound1;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try{
            // the text as it reads once this edit is applied
            String result=dest.subSequence(0,dstart).toString()+source.subSequence(start,end)+dest.subSequence(dend,dest.length());
            int input=Integer.parseInt(result);
            if(isInRange(minValue,maxValue,input))
                return null;
        }catch(NumberFormatException e){
        }
        // Non-numeric, empty or int-overflowing text drops the edit.
        return "";
    }
}
