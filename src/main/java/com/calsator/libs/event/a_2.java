package com.calsator.libs.event;

/**
 * 落地页事件：点击、关闭
 */
public class a_2 {

    private boolean isClick;
    private boolean isClose;

    public void a(boolean isClick) {
        this.isClick = isClick;
    }

    public boolean a() {
        return isClick;
    }

    public void b(boolean isClose) {
        this.isClose = isClose;
    }

    public boolean b() {
        return isClose;
    }
}
