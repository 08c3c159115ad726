/*
 * Keeps a static map from widget id to Widget so each id has one Widget per process. getWidget
 * creates entries lazily, and UpdateService and StatisticActivity use that same lookup. onUpdate
 * redraws each valid widget in its idle state, onDeleted stops a widget and removes its settings
 * entry, and onDisabled empties the map. Deletion broadcasts are handled in onReceive so that a
 * single id from the extra reaches onDeleted.
 */
package com.norvevel.android.balancerobot;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;
import java.util.HashMap;

public class WidgetProvider extends AppWidgetProvider {

	static HashMap<Integer, Widget> widgets = new HashMap<Integer, Widget>();

	public static Collection<Widget> getAllWidgets(final Context context) {
		return widgets.values();
	}
	
	public static Widget getWidget (final Context context, final int appWidgetId) {
		Widget widget;
		// Ids that are invalid or 0 never get a Widget, so callers must handle null.
		if(appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || appWidgetId == 0) {
			widget = null;
		} else {
			widget = widgets.get(appWidgetId);
			if(widget == null) {
				widget = new Widget(context, appWidgetId);
				widgets.put(appWidgetId, widget);
			}
		}
		return widget;
	}

	@Override
	public void onDisabled (Context context) {
		super.onDisabled(context);
		widgets.clear();
	}

	@Override
	public void onEnabled (Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDeleted (final Context context, final int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			// getWidget builds a Widget if none is loaded yet, which reads its preferences and may
			// schedule an alarm before remove cancels it.
			Widget widget = getWidget(context, appWidgetId);
			widget.remove();
			widgets.remove(appWidgetId);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		for (int appWidgetId : appWidgetIds) {
			if (appWidgetId >= 1) { // ids start at 1
				Widget widget = getWidget (context, appWidgetId);
				if (widget != null){
					widget.setWait();
				}
			}
		}
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    final String action = intent.getAction();
	    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	        // A missing extra defaults to 0 and is skipped, because getWidget gives null for 0 and
	        // remove would then fail.
	        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	        if (appWidgetId != 0) {
	            onDeleted(context, new int[] { appWidgetId });
	        }
	    } else {
	        // Every other action, including update broadcasts, goes to the base class, which
	        // dispatches to onUpdate and the other callbacks.
	        super.onReceive(context, intent);
	    }
	}
}
