package host;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for Android's widget service, which Robolectric's widget host lacks: a partial update
 * is merged into the widget's stored views, as the device does, and applied to the shown view.
 * A rebuilt view (rotation, launcher restart) then shows all that the updates have set.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetService extends ShadowAppWidgetManager {
	private final Map<Integer, RemoteViews> storedViews = new HashMap<>();

	@Override
	@Implementation
	protected synchronized void updateAppWidget(int appWidgetId, RemoteViews views) {
		storedViews.put(appWidgetId, views);
		super.updateAppWidget(appWidgetId, views);
	}

	@Implementation
	protected synchronized void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		RemoteViews stored = storedViews.get(appWidgetId);
		if (stored != null) {
			stored.mergeRemoteViews(views);
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
		}
	}
}
