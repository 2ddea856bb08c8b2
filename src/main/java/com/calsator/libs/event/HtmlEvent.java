/*
 * Mutable flags describing a landing-page event. Both are false until set.
 */
package com.calsator.libs.event;

/**
 * 落地页事件：点击、关闭
 */
public class HtmlEvent {

    private boolean isClick;
    private boolean isClose;

    public void setClick(boolean isClick) {
        this.isClick = isClick;
    }

    public boolean isClick() {
        return isClick;
    }

    public void setClose(boolean isClose) {
        this.isClose = isClose;
    }

    public boolean isClose() {
        return isClose;
    }
}
