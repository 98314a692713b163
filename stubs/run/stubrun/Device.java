package stubrun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the device for the app under Robolectric: starts what the app starts, lets its work finish, shows the screen. */
public class Device {
    private static class Entry {
        ActivityController<? extends Activity> c;
        Intent intent;
        int request;
        Entry caller;
        boolean resumed = true;
    }

    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private Toast lastToast;
    /** Where the device is, once a place step gave it: every location request is answered with it. */
    private Location place;
    /** The last request the app sent outside itself for a result (a gallery or file picker), and who asked */
    private Entry asker;
    private Intent askIntent;
    /** Matching views still to pass over ("key#n" means the n-th) */
    private int skip;
    /** Permission requests the user has allowed */
    private final List<Object> allowed = new ArrayList<>();

    public Device start(Class<? extends Activity> launcher) {
        launch(new Intent(app, launcher), -1);
        return settle();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    /** Idles the main looper while the app's threads work, then follows started and finished activities and services. */
    public Device settle() {
        long now = System.currentTimeMillis(), end = now + 10000, quiet = now;
        while (now < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (follow() || busy() || place != null && locate()) quiet = now;
            else if (now - quiet >= 300) {
                sleep(); // work the last idle started (a call just queued, a result just posted) is seen before it ends
                if (!busy() && shadowOf(Looper.getMainLooper()).isIdle()) break;
                quiet = now;
            }
            sleep();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            now = System.currentTimeMillis();
        }
        return this;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A thread is at work while it runs (or sleeps in) app or OkHttp call code, or while an app's Timer waits for a task. */
    private boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            Thread.State s = t.getKey().getState();
            if (t.getKey() == Thread.currentThread() || s == Thread.State.TERMINATED) continue;
            if (t.getKey().getClass().getName().equals("java.util.TimerThread") && t.getKey().getName().startsWith("Timer-")
                    && s == Thread.State.TIMED_WAITING) return true;
            if (s == Thread.State.WAITING) continue;
            for (StackTraceElement f : t.getValue())
                if (f.getClassName().startsWith(app.getPackageName()) || f.getClassName().startsWith("okhttp3.RealCall")) return true;
        }
        return false;
    }

    private boolean follow() {
        if (stack.isEmpty()) return false;
        // Finishing is seen before the starts are taken: an activity that starts another on its own thread and then
        // finishes is closed only once that start is taken, so the new activity is not lost with an empty stack.
        List<Entry> finished = new ArrayList<>();
        for (Entry e : stack) if (e.c.get().isFinishing()) finished.add(e);
        ShadowActivity q = shadowOf(stack.get(0).c.get());
        boolean changed = false;
        for (Intent s; (s = q.getNextStartedService()) != null; changed = true) startService(s);
        for (String n : new ArrayList<>(services.keySet())) // a service that stopped itself is destroyed, as the system does
            if (shadowOf(services.get(n).get()).isStoppedBySelf()) {
                services.remove(n).destroy();
                changed = true;
            }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult r; (r = q.getNextStartedActivityForResult()) != null; ) started.add(0, r);
        while (q.getNextStartedActivity() != null) ;
        for (ShadowActivity.IntentForResult s : started) launch(s.intent, s.requestCode);
        for (Entry e : stack) { // the user allows what the app asks for
            ShadowActivity.PermissionsRequest p = shadowOf(e.c.get()).getLastRequestedPermission();
            if (p == null || allowed.contains(p)) continue;
            allowed.add(p);
            shadowOf(app).grantPermissions(p.requestedPermissions);
            // The results array is all zeros, which is PERMISSION_GRANTED, so each request is
            // answered as granted with no prompt, where Android asks the user.
            e.c.get().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[p.requestedPermissions.length]);
            changed = true;
        }
        changed |= !started.isEmpty();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!finished.contains(e)) continue;
            close(stack.remove(i));
            if (e.request >= 0 && stack.contains(e.caller)) {
                ShadowActivity sa = shadowOf(e.c.get());
                shadowOf(e.caller.c.get()).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
            }
            changed = true;
        }
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && !top.resumed) {
            top.c.restart().resume();
            top.resumed = true;
        }
        return changed;
    }

    private void launch(Intent intent, int request) {
        Class<? extends Activity> cls;
        // An activity class outside the test classpath is never started, only logged, where
        // Android would open the other app; a request for a result is kept so pick can answer it.
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (Exception x) {
            System.out.println("activity " + intent + " not started: outside the app");
            if (request >= 0 && !stack.isEmpty()) {
                asker = stack.get(stack.size() - 1);
                askIntent = intent;
            }
            return;
        }
        // Only the singleTask launch mode and FLAG_ACTIVITY_CLEAR_TASK are honoured here; other
        // launch modes and flags such as FLAG_ACTIVITY_CLEAR_TOP have no effect, unlike Android.
        if (singleTask(intent)) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).c.get().getClass() != cls) continue;
                while (stack.size() > i + 1) close(stack.remove(stack.size() - 1));
                Entry top = stack.get(i);
                if (top.resumed) top.c.pause();
                top.c.newIntent(intent);
                if (top.resumed && top.c.get().isFinishing()) { // one that finished on the new intent is not resumed again
                    top.c.stop();
                    top.resumed = false;
                } else if (top.resumed) top.c.resume();
                return;
            }
        }
        Entry e = new Entry(), under = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        e.intent = intent;
        e.request = request;
        e.caller = under;
        if (under != null && under.resumed) under.c.pause();
        try {
            e.c = Robolectric.buildActivity(cls, intent).setup();
        } finally {
            if (under != null && under.resumed) {
                under.c.stop();
                under.resumed = false;
            }
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            while (!stack.isEmpty()) close(stack.remove(stack.size() - 1));
        stack.add(e);
    }

    private boolean singleTask(Intent intent) {
        try {
            return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (Exception x) {
            return false;
        }
    }

    private static void close(Entry e) {
        if (e.resumed) e.c.pause().stop();
        e.resumed = false;
        e.c.destroy();
    }

    private void startService(Intent s) {
        ComponentName cn = s.getComponent();
        ResolveInfo ri = cn == null ? app.getPackageManager().resolveService(s, 0) : null;
        if (ri != null) cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        String name = cn == null ? String.valueOf(s) : cn.getClassName();
        try {
            if (services.containsKey(name)) {
                // A running service gets onStartCommand with a start id of 1 each time, where
                // Android gives each start a higher id.
                services.get(name).get().onStartCommand(s, 0, 1);
                return;
            }
            // Services outside the app's package are never started, only logged, where Android
            // would start them.
            if (!name.startsWith(app.getPackageName())) throw new IllegalStateException("not an app class");
            app.getPackageManager().getServiceInfo(cn, 0);
            services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create().startCommand(0, 1));
        } catch (Throwable t) {
            System.out.println("service " + name + " not started: " + t);
        }
    }

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && (!(c instanceof Activity) || c == current())) return d;
        }
        return null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        try { // a popup window shown over the screen (its own window)
            Object wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            for (String n : (String[]) wm.getClass().getMethod("getViewRootNames").invoke(wm)) {
                View v = (View) wm.getClass().getMethod("getRootView", String.class).invoke(wm, n);
                if (v.getClass().getName().endsWith("PopupDecorView") && v.isAttachedToWindow()) roots.add(v);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Dialog d = dialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        if (current() != null) roots.add(current().getWindow().getDecorView());
        return roots;
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() >>> 24 == 0) return null;
        try {
            return "android".equals(v.getResources().getResourcePackageName(v.getId())) ? null
                    : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private View find(View v, String key, boolean byText) {
        if (v.getVisibility() != View.VISIBLE && byText) return null;
        if ((key.equals(idName(v)) || byText && v instanceof TextView && key.equals(((TextView) v).getText().toString())) && skip-- == 0) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key, byText);
                if (f != null) return f;
            }
        return null;
    }

    private View find(String key, boolean byText) {
        skip = key.matches(".+#\\d+") ? Integer.parseInt(key.substring(key.lastIndexOf('#') + 1)) - 1 : 0;
        if (key.matches(".+#\\d+")) key = key.substring(0, key.lastIndexOf('#'));
        for (View root : roots()) {
            View v = find(root, key, byText);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + key);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        return (T) find(idName, false);
    }

    public Device tap(String idOrText) {
        View v = find(idOrText, true);
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int row = list.getPositionForView(v);
                list.performItemClick(v, row, list.getItemIdAtPosition(row));
                return settle();
            }
            v = (View) v.getParent();
        }
        v.performClick();
        return settle();
    }

    /** A long press: the view's own long click, else its list row's item long click or the list's context menu for that row. */
    public Device press(String idOrText) {
        View v = find(idOrText, true);
        for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
            if (p.isLongClickable()) break;
            if (!(p.getParent() instanceof AdapterView)) continue;
            AdapterView<?> list = (AdapterView<?>) p.getParent();
            if (list.getOnItemLongClickListener() == null) { // the list's context menu, for the row pressed
                if (!list.isLongClickable()) continue;
                list.showContextMenuForChild(p);
                return settle();
            }
            int row = list.getPositionForView(p);
            list.getOnItemLongClickListener().onItemLongClick(list, p, row, list.getItemIdAtPosition(row));
            return settle();
        }
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        return settle();
    }

    public Device type(String idName, String text) {
        View v = view(idName);
        if (v instanceof SearchView) ((SearchView) v).setQuery(text, false);
        else ((EditText) v).setText(text);
        return settle();
    }

    /** Answers the app's last request outside itself (gallery, file picker) with the file chosen there. */
    public Device pick(File file) {
        if (asker == null || !stack.contains(asker)) throw new IllegalArgumentException("nothing asks for a file");
        shadowOf(asker.c.get()).receiveResult(askIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        asker = null;
        return settle();
    }

    private PopupWindow popup() {
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    public Device back() {
        current().onBackPressed();
        return settle();
    }

    public Device menu(String idOrTitle) {
        Activity a = current();
        int id = "home".equals(idOrTitle) ? android.R.id.home : a.getResources().getIdentifier(idOrTitle, "id", a.getPackageName());
        if (id == 0) {
            Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
            a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
            settle();
            MenuItem found = null;
            for (int i = 0; i < m.size() && found == null; i++)
                if (idOrTitle.equals(String.valueOf(m.getItem(i).getTitle()))) found = m.getItem(i);
            if (found == null) throw new IllegalArgumentException("no menu item " + idOrTitle);
            id = found.getItemId(); // items the app adds in code may have id 0
        }
        shadowOf(a).clickMenuItem(id);
        return settle();
    }

    public Device item(String listIdName, int row) {
        AdapterView<?> list = view(listIdName);
        View v = list.getChildAt(row - list.getFirstVisiblePosition());
        list.performItemClick(v, row, list.getAdapter().getItemId(row));
        return settle();
    }

    /** A long press on a row of a list (its context menu opens). */
    public Device hold(String listIdName, int row) {
        AdapterView<?> list = view(listIdName);
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        return settle();
    }

    /** Drags a list to its end: its last row comes into view and the scroll comes to rest there. */
    public Device scroll(String listIdName) {
        AbsListView list = view(listIdName);
        try {
            Method report = AbsListView.class.getDeclaredMethod("reportScrollStateChange", int.class);
            report.setAccessible(true);
            report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            list.setSelection(list.getCount() - 1);
            settle();
            report.invoke(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /** The device is at lat, lng, and the app may read the location and network state. */
    public Device place(double lat, double lng) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.CHANGE_WIFI_STATE);
        place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(lat);
        place.setLongitude(lng);
        return settle();
    }

    /** Answers the location requests waiting, if any. */
    private boolean locate() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (shadowOf(lm).getLocationUpdateListeners().isEmpty()) return false;
        // Each enabled provider reports the same place stamped with the current time, where a
        // device gives each provider its own fix.
        for (String provider : lm.getProviders(true)) {
            Location l = new Location(place);
            l.setProvider(provider);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
        return true;
    }

    /** The user taps the map (view map_view) at a point. */
    public Device map(double lat, double lng) {
        this.<com.baidu.mapapi.map.MapView>view("map_view").getMap().performMapClick(new com.baidu.mapapi.model.LatLng(lat, lng));
        return settle();
    }

    public String screen() {
        StringBuilder b = new StringBuilder("== ");
        Activity a = current();
        b.append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) print(a.getWindow().getDecorView(), 1, b);
        Dialog d = dialog();
        if (d != null) {
            b.append("  [dialog]\n");
            print(d.getWindow().getDecorView(), 2, b);
        }
        if (popup() != null) {
            b.append("  [popup]\n");
            print(popup().getContentView(), 2, b);
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t != lastToast) b.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        lastToast = t;
        return b.toString();
    }

    private void print(View v, int depth, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            for (int i = 0; i < depth; i++) b.append("  ");
            if (id != null) b.append(id).append(' ');
            b.append(v.getClass().getSimpleName());
            if (text != null) b.append(" \"").append(text).append('"');
            if (v instanceof CompoundButton && ((CompoundButton) v).isChecked()) b.append(" checked");
            b.append('\n');
            depth++;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), depth, b);
    }

    /** Draws the current activity, and an open dialog over it, into a PNG (needs GraphicsMode NATIVE). */
    public Device shot(File png) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bm.getWidth() - dv.getWidth()) / 2f, (bm.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return this;
    }
}
