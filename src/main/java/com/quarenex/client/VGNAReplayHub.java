/*
 * Builds a full-screen panel that lists recorded matches and hands the player's choice to the
 * Host. Each showHub call rescans the external cache directory. scan groups the chunk files by
 * match id and section, then parses each match's section 0 with ReplayChunkParser for its mode and
 * roster. It marks matches written to within the last minute as live and sorts them by newest
 * write. row turns each result into a card with a Watch button that starts at section 0 and, for
 * live matches, a Watch live button that starts at the latest section. The static label helper is
 * shared with the replay HUD.
 */
package com.quarenex.client;

import static com.quarenex.client.VGNAOverlay.dp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the replays the engine has written as "<matchId>.<section>.vgr" chunks into the external
 * cache directory, newest match first.
 */
final class VGNAReplayHub extends FrameLayout {
    private static final String SUFFIX = ".vgr";
    /**
     * A match counts as live while its newest chunk is less than a minute old.
     */
    private static final long LIVE_MILLIS = 60_000L;

    /**
     * closeReplayHub runs when Close is pressed. openSpectator receives a match and the section to
     * start from: 0 for Watch, or the newest section for Watch live.
     */
    interface Host {
        void closeReplayHub();
        void openSpectator(Match m, int section);
    }

    /**
     * This is handed to the Host. It holds the id, the absolute chunk paths in ascending section
     * order, the highest section number and whether the match is live.
     */
    static final class Match {
        String id;
        List<String> files;
        int latest;
        boolean live;
    }

    /**
     * Pairs a Match with its parsed section-0 overview and with its newest chunk time in
     * milliseconds, which is the sort key.
     */
    private static final class Entry {
        final Match match;
        final JSONObject overview;
        final long modified;

        Entry(Match match, JSONObject overview, long modified) {
            this.match = match;
            this.overview = overview;
            this.modified = modified;
        }
    }

    private final Activity owner;
    private final Host host;
    private final LinearLayout list;

    VGNAReplayHub(Activity owner, Host host) {
        super(owner);
        this.owner = owner;
        this.host = host;
        // Clickable so touches do not reach the game behind the hub.
        setClickable(true);
        setBackgroundColor(Color.argb(235, 6, 9, 19));
        setPadding(dp(owner, 20), dp(owner, 20), dp(owner, 20), dp(owner, 20));

        LinearLayout card = new LinearLayout(owner);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(owner, 24), dp(owner, 18), dp(owner, 24), dp(owner, 18));
        card.setBackground(VGNAOverlay.rounded(Color.rgb(14, 19, 36), dp(owner, 18), Color.rgb(83, 88, 111)));
        // Card width is capped at 640dp; narrower screens get the full width inside the padding.
        addView(card, new FrameLayout.LayoutParams(
            Math.min(dp(owner, 640), owner.getResources().getDisplayMetrics().widthPixels - dp(owner, 40)),
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout header = new LinearLayout(owner);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(label(owner, "Replays", 24, Color.WHITE, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(button("Close", Color.rgb(153, 13, 18), new View.OnClickListener() {
            @Override public void onClick(View v) { VGNAReplayHub.this.host.closeReplayHub(); }
        }));
        card.addView(header);

        ScrollView scroll = new ScrollView(owner);
        list = new LinearLayout(owner);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Height 0 with weight 1 gives the scroll area whatever height the header leaves, so a
        // long list scrolls inside the card.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        sp.topMargin = dp(owner, 12);
        card.addView(scroll, sp);
    }

    /** Scans the chunk files again, rebuilds the list and shows the hub above its siblings. */
    void showHub() {
        // Old rows are removed first so that a second showHub does not double the list.
        list.removeAllViews();
        List<Entry> entries = scan();
        if (entries.isEmpty())
            list.addView(label(owner, "No replays found.", 16, Color.rgb(158, 158, 158), false));
        for (Entry entry : entries) list.addView(row(entry));
        setVisibility(View.VISIBLE);
        // bringToFront puts the hub above its parent's other children, even ones added after it.
        bringToFront();
    }

    void hideHub() {
        setVisibility(View.GONE);
    }

    private List<Entry> scan() {
        // Match id -> section -> chunk file. A TreeMap keeps the sections in order.
        Map<String, TreeMap<Integer, File>> chunks = new HashMap<>();
        File dir = owner.getExternalCacheDir();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (!file.isFile() || !name.endsWith(SUFFIX)) continue;
                // For example, abc.12.vgr gives the stem abc.12, the id abc and the section 12.
                // The split uses the last dot, so an id may itself contain dots.
                String stem = name.substring(0, name.length() - SUFFIX.length());
                int dot = stem.lastIndexOf('.');
                // A name with no dot, or with its only dot at the start, has no id and is skipped.
                if (dot <= 0) continue;
                int section;
                try { section = Integer.parseInt(stem.substring(dot + 1)); }
                catch (NumberFormatException ignored) { continue; }
                // Sections that are not numbers, or are negative, are skipped. Names such as
                // x.01.vgr and x.1.vgr map to the same section, and the one listed later wins.
                if (section < 0) continue;
                String id = stem.substring(0, dot);
                TreeMap<Integer, File> sections = chunks.get(id);
                if (sections == null) chunks.put(id, sections = new TreeMap<>());
                sections.put(section, file);
            }
        }
        long now = System.currentTimeMillis();
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<String, TreeMap<Integer, File>> chunk : chunks.entrySet()) {
            TreeMap<Integer, File> sections = chunk.getValue();
            // Only section 0 is parsed, for the mode and players. The later chunks count only for
            // the paths, the latest section and the time.
            File first = sections.get(0);
            JSONObject overview = first == null ? null
                : ReplayChunkParser.parse(owner, read(first));
            // A match whose first chunk is missing or does not parse is left out.
            if (overview == null) continue;
            Match match = new Match();
            match.id = chunk.getKey();
            match.files = new ArrayList<>();
            // The newest lastModified among all chunks decides both the live flag and the
            // ordering.
            long modified = 0L;
            for (File file : sections.values()) {
                match.files.add(file.getAbsolutePath());
                modified = Math.max(modified, file.lastModified());
            }
            match.latest = sections.lastKey();
            // For example, a newest chunk written 45 s ago gives 45000 < 60000, so the match is
            // live; at 61 s it is not.
            match.live = now - modified < LIVE_MILLIS;
            entries.add(new Entry(match, overview, modified));
        }
        // Newest matches come first. Equal times keep the order the HashMap gave, which is not
        // fixed.
        Collections.sort(entries, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) { return Long.compare(b.modified, a.modified); }
        });
        return entries;
    }

    private View row(final Entry entry) {
        final Match match = entry.match;
        LinearLayout row = new LinearLayout(owner);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(owner, 14), dp(owner, 10), dp(owner, 14), dp(owner, 10));
        row.setBackground(VGNAOverlay.rounded(Color.rgb(24, 31, 52), dp(owner, 10), 0));

        // The mode falls back to "Replay" when the overview has none.
        String title = entry.overview.optString("mode", "Replay") + "  •  " + match.id;
        row.addView(label(owner, match.live ? title + "  •  LIVE" : title, 17, Color.WHITE, true));
        // The roster comes sorted by team, so each team's line is built in one run.
        JSONArray players = entry.overview.optJSONArray("players");
        StringBuilder teams = new StringBuilder();
        int team = -1;
        // For example, players team 1 "a", team 1 "b", team 2 "c" give "Team 1: a, b" and "Team 2:
        // c". A team that shows up again after another team starts a second line of its own.
        for (int i = 0; players != null && i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            if (player == null) continue;
            if (player.optInt("team") != team) {
                team = player.optInt("team");
                if (teams.length() > 0) teams.append('\n');
                teams.append("Team ").append(team).append(": ");
            } else {
                teams.append(", ");
            }
            teams.append(player.optString("handle"));
            String hero = player.optString("hero", "");
            // The hero is added in parentheses only when it is present and not empty.
            if (!hero.isEmpty()) teams.append(" (").append(hero).append(')');
        }
        // If there are no players, or none that can be read, the row has no roster line.
        if (teams.length() > 0)
            row.addView(label(owner, teams.toString(), 14, Color.rgb(194, 207, 240), false));

        LinearLayout buttons = new LinearLayout(owner);
        buttons.addView(button("Watch", Color.rgb(20, 122, 250), new View.OnClickListener() {
            // The click opens the match as it was when scanned, because the Match object is
            // captured even if a later showHub rescans.
            @Override public void onClick(View v) { host.openSpectator(match, 0); }
        }));
        if (match.live) {
            View latest = button("Watch live", Color.rgb(153, 13, 18), new View.OnClickListener() {
                @Override public void onClick(View v) { host.openSpectator(match, match.latest); }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = dp(owner, 10);
            buttons.addView(latest, lp);
        }
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dp(owner, 8);
        row.addView(buttons, bp);

        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.bottomMargin = dp(owner, 10);
        row.setLayoutParams(rp);
        return row;
    }

    /** Whole file, or null when it cannot be read (null then parses to null). */
    private static byte[] read(File file) {
        try {
            InputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8_192];
            int n;
            while ((n = input.read(buffer)) >= 0) output.write(buffer, 0, n);
            input.close();
            return output.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The replay HUD also uses this through a static import. size is in TextView's default unit,
     * scaled pixels.
     */
    static TextView label(Context context, String text, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * Hub buttons have bold size-15 text on a rounded background of the given color. Unlike the
     * HUD's buttons, they keep the default minimum width.
     */
    private Button button(String text, int color, View.OnClickListener click) {
        Button button = new Button(owner);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setBackground(VGNAOverlay.rounded(color, dp(owner, 8), 0));
        button.setPadding(dp(owner, 16), dp(owner, 6), dp(owner, 16), dp(owner, 6));
        button.setOnClickListener(click);
        return button;
    }
}
