/*
 * Holds a widget provider's package and class and converts them to and from the flattened
 * ComponentName string, so the provider can be stored as text and rebuilt.
 */
package com.renrenex.ClockSkinCoco;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;

/**
 * The provider of a widget page, stored as a flattened component name in a watchapp_widget_N slot.
 */
public class WidgetInfo {
    public final String packageName;
    public final String className;

    public WidgetInfo(AppWidgetProviderInfo info) {
        this(info.provider);
    }

    private WidgetInfo(ComponentName provider) {
        packageName = provider.getPackageName();
        className = provider.getClassName();
    }

    public String serialize() {
        return new ComponentName(packageName, className).flattenToString();
    }

    public static WidgetInfo deserialize(String serialized) {
        // Expects a string made by serialize; flattening and unflattening round-trip the same
        // package and class.
        return new WidgetInfo(ComponentName.unflattenFromString(serialized));
    }
}
