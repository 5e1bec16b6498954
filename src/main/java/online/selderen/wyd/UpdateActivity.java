/*
 * Decides whether the game can start or must first fetch data, and shows that choice on a screen
 * built entirely in code. onCreate builds the views, then check asks the native side for the
 * update state on a worker thread; onChecked and onNeeded turn the answer into starting the game,
 * an error or a prompt. A download is started natively and then followed by poll, which reads a
 * JSON phase every POLL_MS until it reports done or failed. The polling flag is shared by poll,
 * startGame, onDestroy and onBackPressed, and the view fields exist only after buildScreen has
 * run.
 */
package online.selderen.wyd;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gate that checks for updates on a background thread and, depending on
 * connectivity and how much data there is to move, either starts the game
 * straight away or asks the player before downloading.
 *
 * Everything the player sees is drawn here in code.
 *
 * Debuggable builds take the patch host from the "patchBase" intent extra.
 */
public class UpdateActivity extends Activity
{
    /**
     * gameDir stays null when external storage is missing; showError relies on that to hide its
     * retry button. base stays null unless a debuggable build received the patchBase extra, and is
     * passed as-is to every native call.
     */
    private String         gameDir, base;
    private TextView       status, detail;
    private ProgressBar    bar;
    private Button         action, secondary;
    private final Handler  handler = new Handler(Looper.getMainLooper());
    private boolean        polling;

    // Palette.
    private static final int COLOR_BACK          = 0xFF0E0C0B;
    private static final int COLOR_STONE_TOP     = 0xFF39342E;
    private static final int COLOR_STONE_BOTTOM  = 0xFF1D1A17;
    private static final int COLOR_WELL          = 0xFF1A1715;
    private static final int COLOR_TITLE         = 0xFFFFE8A0;   // panel label
    private static final int COLOR_TEXT          = 0xFFE8DCC0;
    private static final int COLOR_DIM           = 0xFFA09888;
    private static final int COLOR_COPPER        = 0xFF8A4F2C;
    private static final int COLOR_COPPER_LIGHT  = 0xFFC98A5E;
    private static final int COLOR_COPPER_DARK   = 0xFF4E2A18;
    private static final int COLOR_STEEL         = 0xFF8E8C88;
    private static final int COLOR_BUTTON_TOP    = 0xFF584238;
    private static final int COLOR_BUTTON_BOTTOM = 0xFF2B1F1B;
    private static final int COLOR_BUTTON_EDGE   = 0xFFB89070;

    /**
     * Delay between two nativePoll reads while a download runs, so about five updates per second.
     */
    private static final long POLL_MS = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The game already runs in this process (sAlive, see
        // WYDActivity): go straight back to it without the patch step.
        if (WYDActivity.sAlive) { startGame(); return; }

        // Returns null when shared storage is unavailable, which the next branch handles.
        File ext = getExternalFilesDir(null);

        // No external storage means there is nowhere to put the data.
        // Say so plainly instead of crashing on a null path further down.
        if (ext == null) {
            // The views must exist before showError, which writes to status, detail and bar.
            buildScreen();
            showError("O armazenamento do aparelho não está disponível.", false);
            return;
        }

        gameDir = new File(ext, "game").getPath();

        // Honour patchBase only on debuggable builds.
        boolean debuggable = (getApplicationInfo().flags
                              & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // On release builds base is left null, so the extra is ignored and the native side
        // receives null for the host.
        if (debuggable) base = getIntent().getStringExtra("patchBase");

        buildScreen();
        // Runs after buildScreen because check immediately calls setBusy on the new views.
        check();
    }

    // ---- UI -----------------------------------------------------------

    private int dp(float v)
    {
        // Converts dp to pixels for the current screen density; the int cast truncates, so with
        // density 2.75 dp(18) is 49.5 and gives 49.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private GradientDrawable gradient(int top, int bottom, int edge,
                                      float radiusDp)
    {
        // Two-colour vertical gradient with rounded corners and a 1dp outline; shared by the
        // buttons and the outer frame.
        GradientDrawable d = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ top, bottom });
        d.setCornerRadius(dp(radiusDp));
        d.setStroke(dp(1), edge);
        return d;
    }

    // Capsule buttons: stone gradient, copper (primary) or steel (secondary)
    // edge.
    private Button newButton(String label, boolean primary)
    {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(primary ? COLOR_TITLE : COLOR_TEXT);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Dropping the state list animator removes the default elevation change on press, so the
        // gradient background stays flat.
        b.setStateListAnimator(null);
        b.setBackground(gradient(COLOR_BUTTON_TOP, COLOR_BUTTON_BOTTOM,
                                 primary ? COLOR_BUTTON_EDGE : COLOR_STEEL,
                                 5));
        b.setPadding(dp(32), 0, dp(32), 0);
        return b;
    }

    /**
     * Creates every view field the rest of the activity uses, so it must run before setBusy,
     * showError, showProgress or showButtons.
     */
    private void buildScreen()
    {
        // Background: near black.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(COLOR_BACK);

        // Frame panel: stone gradient outer ring + a recessed inner well.
        LinearLayout frame = new LinearLayout(this);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setGravity(Gravity.CENTER);
        frame.setBackground(gradient(COLOR_STONE_TOP, COLOR_STONE_BOTTOM,
                                     COLOR_STEEL, 4));
        frame.setPadding(dp(14), dp(34), dp(14), dp(14));

        // Inner well.
        LinearLayout well = new LinearLayout(this);
        well.setOrientation(LinearLayout.VERTICAL);
        well.setGravity(Gravity.CENTER);
        GradientDrawable wellBg = new GradientDrawable();
        wellBg.setColor(COLOR_WELL);
        wellBg.setCornerRadius(dp(3));
        wellBg.setStroke(dp(1), COLOR_COPPER_DARK);
        well.setBackground(wellBg);
        well.setPadding(dp(32), dp(18), dp(32), dp(18));

        status = new TextView(this);
        status.setTextColor(COLOR_TEXT);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 0, 0, dp(12));
        well.addView(status);

        bar = new ProgressBar(this, null,
                              android.R.attr.progressBarStyleHorizontal);
        // Progress is kept in thousandths so showProgress can map done/total onto it with integer
        // maths.
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(COLOR_COPPER_LIGHT));
        bar.setProgressBackgroundTintList(
            ColorStateList.valueOf(COLOR_COPPER_DARK));
        bar.setIndeterminateTintList(
            ColorStateList.valueOf(COLOR_COPPER_LIGHT));
        well.addView(bar, new LinearLayout.LayoutParams(dp(400), dp(10)));

        detail = new TextView(this);
        detail.setTextColor(COLOR_DIM);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, dp(10), 0, dp(14));
        well.addView(detail);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        // Both buttons start empty; showButtons decides later which are visible and what they say
        // and do.
        secondary = newButton("", false);
        action    = newButton("", true);
        LinearLayout.LayoutParams bp =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                          dp(48));
        bp.setMargins(dp(8), 0, dp(8), 0);
        row.addView(secondary, bp);
        row.addView(action,    bp);
        well.addView(row);

        frame.addView(well);

        // Centred panel, 540dp wide.
        FrameLayout.LayoutParams fp =
            new FrameLayout.LayoutParams(dp(540),
                                         ViewGroup.LayoutParams.WRAP_CONTENT,
                                         Gravity.CENTER);
        root.addView(frame, fp);

        // Floating copper-rimmed label riding the frame's top edge.
        TextView label = new TextView(this);
        // The label is added to root after the frame, so it draws on top of the frame's upper
        // edge.
        label.setText("Quest of Fymnyt");
        label.setTextColor(COLOR_TITLE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setTypeface(Typeface.SERIF, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);

        // Highlight goes copper-dark -> light -> dark.
        GradientDrawable rim = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ COLOR_COPPER_DARK, COLOR_COPPER, COLOR_COPPER_LIGHT,
                       COLOR_COPPER, COLOR_COPPER_DARK });
        rim.setCornerRadius(dp(5));
        rim.setStroke(dp(2), COLOR_STEEL);
        label.setBackground(rim);
        label.setShadowLayer(3, 1, 1, 0xFF000000);
        label.setPadding(dp(30), dp(4), dp(30), dp(4));

        // Straddle the frame's top edge (half of the 36dp height above it).
        // Set on layout because the position is only known once the panel
        // is measured.
        frame.addOnLayoutChangeListener(
            (v, l, t, r, b, ol, ot, or, ob) -> label.setTranslationY(
                t - dp(18)));

        // Height 36dp matches the dp(18) offset in the layout listener, which centres the label on
        // the frame's top edge; the frame's 34dp top padding keeps its content below the label.
        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(dp(300),
                                         dp(36), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        root.addView(label, lp);

        setContentView(root);
        // Starts with both buttons hidden until a state needs them.
        showButtons(null, null, null, null);
    }

    /**
     * A null label hides that button; its text and listener are still replaced, so an old click
     * handler never survives a hidden button.
     */
    private void showButtons(String primary, View.OnClickListener p,
                             String skip, View.OnClickListener s)
    {
        action.setVisibility(primary != null ? View.VISIBLE : View.GONE);
        action.setText(primary);
        action.setOnClickListener(p);
        secondary.setVisibility(skip != null ? View.VISIBLE : View.GONE);
        secondary.setText(skip);
        secondary.setOnClickListener(s);
    }

    /**
     * Indeterminate bar, empty detail and no buttons: the state used while waiting on native work.
     */
    private void setBusy(String message)
    {
        status.setText(message);
        detail.setText("");
        bar.setVisibility(View.VISIBLE);
        bar.setIndeterminate(true);
        showButtons(null, null, null, null);
    }

    // ---- Flow ---------------------------------------------------------

    private void check()
    {
        setBusy("Procurando atualizações…");
        // nativeCheck runs off the UI thread, presumably because it may block; its result is
        // handed back to the UI thread, and dropped if the activity is already finishing.
        new Thread(() -> {
            String json = Patcher.nativeCheck(gameDir, base);
            runOnUiThread(() -> { if (!isFinishing()) onChecked(json); });
        }).start();
    }

    /**
     * optString gives an empty string and optBoolean false when a key is missing, so a reply
     * without state falls to the default branch.
     */
    private void onChecked(String json)
    {
        try {
            JSONObject o = new JSONObject(json);
            boolean hasData = o.optBoolean("hasData");

            switch (o.optString("state")) {

            case "uptodate":
                startGame();
                break;

            case "needed":
                // optLong yields 0 when bytes is absent, which skips the free-space check in
                // onNeeded.
                onNeeded(hasData, o.optLong("bytes"));
                break;

            default:
                // Server or network trouble: play with what is on disk if we
                // have anything, and say nothing about it.
                if (hasData) startGame();
                else showError("Não foi possível falar com o servidor de "
                               + "atualização. Confira a internet.", false);
                break;
            }
        } catch (JSONException e) {
            showError("Resposta inválida do atualizador.", false);
        }
    }

    /**
     * Treats a missing ConnectivityManager as unmetered.
     */
    private boolean metered()
    {
        ConnectivityManager cm =
            getSystemService(ConnectivityManager.class);
        return cm != null && cm.isActiveNetworkMetered();
    }

    private void onNeeded(boolean hasData, long bytes)
    {
        // Demand the download size plus 20% of free room before promising
        // to download.
        File ext = getExternalFilesDir(null);

        // Worked example: bytes of 500 MB gives need = 500 + 100 = 600 MB; with 550 MB free the
        // error is shown and nothing downloads. bytes / 5 is integer division.
        if (bytes > 0 && ext != null) {
            StatFs fs = new StatFs(ext.getPath());
            long free = fs.getAvailableBytes(), need = bytes + bytes / 5;

            if (free < need) {
                showError("Espaço insuficiente: o jogo precisa de "
                          + megabytes(need) + " livres no aparelho.", false);
                return;
            }
        }

        // Data already on disk and the network is not metered: update
        // without asking.
        if (hasData && !metered()) { startDownload(); return; }

        // From here on the player decides, so the busy bar is hidden and buttons take over.
        bar.setVisibility(View.GONE);

        // With data already on disk this branch is reached only on a metered network, so the
        // player may skip the update and play.
        if (hasData) {
            status.setText("Há uma atualização do jogo.");
            detail.setText("Você está nos dados móveis.");
            showButtons("Atualizar",
                        v -> startDownload(),
                        "Jogar sem atualizar",
                        v -> startGame());
        } else {
            status.setText("O jogo precisa baixar seus dados: "
                           + megabytes(bytes) + ".");
            detail.setText(metered()
                ? "Você está nos dados móveis. Prefira uma rede Wi-Fi."
                : "Só desta vez; depois, só o que mudar.");
            showButtons("Baixar", v -> startDownload(), null, null);
        }
    }

    /**
     * Truncates to whole mebibytes: 1.5 MB prints as "1 MB" and anything below 1 MB prints as "0
     * MB".
     */
    private static String megabytes(long b)
    {
        return String.format(Locale.ROOT, "%d MB", b / (1024 * 1024));
    }

    /**
     * Keeps the screen on for the whole download; showError clears the flag again.
     */
    private void startDownload()
    {
        setBusy("Preparando…");
        getWindow().addFlags(WindowManager.LayoutParams
                             .FLAG_KEEP_SCREEN_ON);

        Patcher.nativeStart(gameDir, base);
        // The flag is set before the first post so poll does not return immediately; startGame,
        // onDestroy and the done and failed phases clear it to stop the loop.
        polling = true;
        handler.post(this::poll);
    }

    private void poll()
    {
        if (!polling) return;

        try {
            // Each read is a snapshot of the native progress; done and total default to 0 when
            // missing.
            JSONObject o     = new JSONObject(Patcher.nativePoll());
            long       done  = o.optLong("done");
            long       total = o.optLong("total");

            switch (o.optString("phase")) {

            case "downloading":
                showProgress("Baixando o jogo…", done, total,
                             megabytes(done) + " de "
                             + megabytes(total));
                break;

            case "applying":
                // In the applying and verifying phases done and total count files, while
                // downloading counts bytes.
                showProgress("Instalando…", done, total,
                             done + " de " + total + " arquivos");
                break;

            case "verifying":
                showProgress("Conferindo os arquivos…", done, total,
                             done + " de " + total + " arquivos");
                break;

            case "done":
                // Returns without rescheduling, which ends the poll loop.
                polling = false;
                startGame();
                return;

            case "failed":
                polling = false;
                // The native error text goes only to the log; the player sees a fixed message.
                Log.e("WYD", "Download failed: " + o.optString("error"));
                // tryDownload is true, so the retry button calls startDownload directly instead of
                // checking again.
                showError("O download parou. Tente de novo: ele continua "
                          + "de onde estava.", true);
                return;
            }
        } catch (JSONException ignored) {
        }

        // Reached for the three progress phases, an unknown phase or unparseable JSON; each of
        // these keeps the loop alive.
        handler.postDelayed(this::poll, POLL_MS);
    }

    private void showProgress(String message, long done, long total,
                              String detailText)
    {
        status.setText(message);
        detail.setText(detailText);
        bar.setVisibility(View.VISIBLE);
        // With no known total the bar spins, which also avoids dividing by zero below. Example: 3
        // of 12 files gives 3 * 1000 / 12 = 250, a quarter of the bar.
        bar.setIndeterminate(total <= 0);
        if (total > 0) bar.setProgress((int)(done * 1000 / total));
    }

    private void showError(String message, boolean tryDownload)
    {
        // Ends the keep-screen-on set by startDownload, since nothing is downloading any more.
        getWindow().clearFlags(WindowManager.LayoutParams
                               .FLAG_KEEP_SCREEN_ON);
        status.setText(message);
        detail.setText("");
        bar.setVisibility(View.GONE);

        // gameDir is null only when storage was missing at start, where retrying cannot help, so
        // no button is offered.
        if (gameDir != null)
            showButtons("Tentar de novo",
                        v -> { if (tryDownload) startDownload(); else check(); },
                        null, null);
    }

    /**
     * Reached from the sAlive shortcut, an up-to-date check, a finished download, a fallback with
     * existing data or the skip button.
     */
    private void startGame()
    {
        polling = false;
        // Forwarding all extras passes values such as patchBase and args on to WYDActivity.
        Intent intent = new Intent(this, WYDActivity.class);

        // Pass the launch extras on to the game.
        if (getIntent() != null && getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());

        startActivity(intent);
        // Finishing removes this screen, so back from the game does not return to the patcher.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        polling = false;
        // A null token removes every pending callback on this handler, including a queued poll.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // During a download, back sends the app to the background instead
        // of closing it.
        if (polling) { moveTaskToBack(true); return; }
        // Without a running download, back closes the activity as usual.
        super.onBackPressed();
    }

    // Immersive full screen: status and navigation bars hidden.
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Applied again each time focus returns because the system can show the bars again, for
        // example after a dialog or a swipe.
        if (hasFocus) getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
