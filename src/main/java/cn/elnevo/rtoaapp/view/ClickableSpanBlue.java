/*
 * Styles clickable text with one fixed colour and no underline, and leaves the click handling to
 * each subclass's onClick.
 */
package cn.elnevo.rtoaapp.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * 蓝色、无下划线的可点击文字，点击处理由子类实现onClick
 */
public abstract class ClickableSpanBlue extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(0xFF1976D2);
        ds.setUnderlineText(false);
    }
}
