/*
 * Common ad data: click coordinates recorded from touch events, the view size, and tracking url
 * lists per event. parseJson fills any subclass by reflection, reading each public non-static
 * field from the JSON key of the same name. value picks the conversion from the field's Java type.
 * MacroUtils later copies the coordinates and size into tracking urls.
 */
package com.calsator.libs.bean;

import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告数据的公共部分：点击坐标、视图宽高、各上报事件的监测链接，以及按字段名解析 JSON
 */
public class BaseBean implements Serializable {

    public int view_width;
    public int view_height;
    public float window_down_x;
    public float window_down_y;
    public float window_up_x;
    public float window_up_y;
    public float view_down_x;
    public float view_down_y;
    public float view_up_x;
    public float view_up_y;
    /**
     * 上报事件名 -> 监测链接
     */
    public Map<String, List<String>> tracks;

    /**
     * 记录按下或抬起时的屏幕坐标和视图内坐标
     */
    public void setCoordinateXY(MotionEvent event, boolean isDown) {
        // Down and up positions are kept separately so both ends of a click can be reported. Raw
        // values are screen coordinates, and getX/getY are relative to the view that received the
        // event.
        if (isDown) {
            window_down_x = event.getRawX();
            window_down_y = event.getRawY();
            view_down_x = event.getX();
            view_down_y = event.getY();
        } else {
            window_up_x = event.getRawX();
            window_up_y = event.getRawY();
            view_up_x = event.getX();
            view_up_y = event.getY();
        }
    }

    /**
     * 解析服务器返回的广告数组，JSON 的键即字段名；内容为空或格式错误时返回 null
     */
    static <T extends BaseBean> List<T> parseJson(String json, Class<T> type) {
        // Any failure drops the whole list and returns null, not a partial list. This includes bad
        // JSON, an element that is not an object, a type mismatch, and a subclass without an
        // accessible no-arg constructor.
        try {
            JSONArray array = new JSONArray(json);
            List<T> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                T bean = type.getDeclaredConstructor().newInstance();
                JSONObject object = array.getJSONObject(i);
                // getFields includes inherited public fields, so BaseBean's coordinates and tracks
                // can also come from JSON. Missing or null keys are skipped, leaving field
                // defaults such as VideoBean.channel's "".
                for (Field field : type.getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !object.isNull(field.getName())) {
                        field.set(bean, value(field.getType(), object, field.getName()));
                    }
                }
                list.add(bean);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks the JSON reader by the field's declared type. float is read as double and then
     * narrowed. Any other type, String included, uses getString, which turns numbers into text.
     */
    private static Object value(Class<?> type, JSONObject object, String name) throws JSONException {
        if (type == int.class) {
            return object.getInt(name);
        } else if (type == float.class) {
            return (float) object.getDouble(name);
        } else if (type == boolean.class) {
            return object.getBoolean(name);
        } else if (type == List.class) {
            return strings(object.getJSONArray(name));
        } else if (type == Map.class) {
            // A Map field is read as an object whose values are string arrays. For example
            // {"click":["u1","u2"]} becomes click -> [u1, u2].
            JSONObject tracks = object.getJSONObject(name);
            Map<String, List<String>> map = new HashMap<>();
            for (java.util.Iterator<String> keys = tracks.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, strings(tracks.getJSONArray(key)));
            }
            return map;
        }
        return object.getString(name);
    }

    /**
     * getString turns non-string elements into text, so numeric entries end up as strings.
     */
    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
