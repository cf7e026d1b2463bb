// Stand-in server for the app's API, storage and player endpoints: the schedule data
// (schedule.json) and the replies computed from it and the clock. Times in the data are Moscow
// wall-clock; all arithmetic uses explicit zones (Europe/Moscow, UTC), never the JVM default.
package standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Schedule {
    static final ZoneId MOSCOW = ZoneId.of("Europe/Moscow");
    private static final DateTimeFormatter DATALIVE_TIME =
            DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss", Locale.US).withZone(ZoneOffset.UTC);

    private final Map<String, Object> root;
    private final String imageHost;
    private final String streamHost;
    private final long streamLifetimeHours;
    // every live id of the data -> its entry (channel, double or broadcast)
    private final Map<Long, LiveItem> lives = new LinkedHashMap<>();

    // One day's showing of a daily broadcast, in Moscow wall-clock.
    private record Occurrence(Map<String, Object> broadcast, LocalDateTime start, LocalDateTime end) {
    }

    // A live id belongs to a channel (its own id or one of its doubles') or to a broadcast.
    private static final class LiveItem {
        Map<String, Object> channel;
        Map<String, Object> broadcast;
    }

    @SuppressWarnings("unchecked")
    Schedule(String json) {
        root = (Map<String, Object>) Json.parse(json);
        imageHost = str(root, "imageHost");
        streamHost = str(root, "streamHost");
        streamLifetimeHours = num(root, "streamLifetimeHours");
        for (Map<String, Object> ch : maps(root, "channels")) {
            LiveItem item = new LiveItem();
            item.channel = ch;
            lives.put(num(ch, "liveId"), item);
            for (Map<String, Object> d : maps(ch, "doubles")) {
                lives.put(num(d, "liveId"), item);
            }
        }
        for (Map<String, Object> b : maps(root, "broadcasts")) {
            LiveItem item = new LiveItem();
            item.broadcast = b;
            lives.put(num(b, "liveId"), item);
        }
    }

    boolean isLive(long id) {
        return lives.containsKey(id);
    }

    Object config() {
        return root.get("config");
    }

    // GET /api/v1/lives/acceptors/8/?time=now : every channel, then the broadcasts on air.
    Map<String, Object> livesNow(Instant now) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> ch : maps(root, "channels")) {
            Map<String, Object> logo = new LinkedHashMap<>();
            logo.put("l", obj("url", image(str(ch, "logo") + "-96x96")));
            logo.put("xl", obj("url", image(str(ch, "logo") + "-192x192")));
            Map<String, Object> channels = new LinkedHashMap<>();
            channels.put("id", num(ch, "channelId"));
            channels.put("title", str(ch, "title"));
            channels.put("logo", logo);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("id", num(ch, "liveId"));
            e.put("double", num(ch, "double"));
            e.put("channels", channels);
            data.add(e);
        }
        for (Map<String, Object> b : maps(root, "broadcasts")) {
            Occurrence on = occurrenceAt(b, now);
            if (on != null) {
                data.add(broadcastEntry(on));
            }
        }
        return withServerTime(data, now);
    }

    // GET /api/v1/lives/acceptors/8/?time=soon : broadcasts not on air that start within a day.
    Map<String, Object> livesSoon(Instant now) {
        LocalDateTime wall = LocalDateTime.ofInstant(now, MOSCOW);
        List<Occurrence> soon = new ArrayList<>();
        for (Map<String, Object> b : maps(root, "broadcasts")) {
            if (occurrenceAt(b, now) != null) {
                continue;
            }
            for (int day = 0; day <= 1; day++) {
                Occurrence occ = occurrence(b, wall.toLocalDate().plusDays(day));
                if (occ.start.isAfter(wall) && !occ.start.isAfter(wall.plusDays(1))) {
                    soon.add(occ);
                    break;
                }
            }
        }
        soon.sort(Comparator.comparing(Occurrence::start));
        List<Object> data = new ArrayList<>();
        for (Occurrence occ : soon) {
            data.add(broadcastEntry(occ));
        }
        return withServerTime(data, now);
    }

    // GET /api/v1/tvps/channels/{channelId}/doubles/{doubleId}/?time=now
    Map<String, Object> programmeNow(long channelId, long doubleId, Instant now) {
        List<Object> data = new ArrayList<>();
        for (Map<String, Object> ch : maps(root, "channels")) {
            if (num(ch, "channelId") != channelId) {
                continue;
            }
            Long shift = null;
            if (num(ch, "double") == doubleId) {
                shift = 0L;
            }
            for (Map<String, Object> d : maps(ch, "doubles")) {
                if (num(d, "doubleId") == doubleId) {
                    shift = num(d, "shift");
                }
            }
            if (shift == null) {
                break;
            }
            // the double shows the programme of Moscow time + shift hours
            LocalDateTime wall = LocalDateTime.ofInstant(now, MOSCOW).plusHours(shift);
            int minute = wall.getHour() * 60 + wall.getMinute();
            List<Map<String, Object>> programme = maps(ch, "programme");
            int current = programme.size() - 1;
            for (int k = 0; k < programme.size(); k++) {
                if (minutes(str(programme.get(k), "start")) <= minute) {
                    current = k;
                }
            }
            Map<String, Object> p = programme.get(current);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("title", str(p, "title"));
            e.put("start", str(p, "start"));
            e.put("end", str(programme.get((current + 1) % programme.size()), "start"));
            e.put("channelId", channelId);
            e.put("doubleId", doubleId);
            data.add(e);
        }
        return obj("data", data);
    }

    // GET api.torrovia.com/iframe/live-play/id/{id}
    Map<String, Object> livePlay(long id) {
        LiveItem item = lives.get(id);
        if (item == null) {
            return obj("data", null);
        }
        List<Object> medialist = new ArrayList<>();
        medialist.add(obj("errors", error(item)));
        return obj("data", obj("playlist", obj("medialist", medialist)));
    }

    // GET player host /iframe/datalive/id/{id}; "time" is UTC wall-clock (see getOffsetTimeZone).
    Map<String, Object> dataLive(long id, Instant now) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("time", DATALIVE_TIME.format(now));
        LiveItem item = lives.get(id);
        if (item == null) {
            reply.put("data", null);
            return reply;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        List<Object> plugins = new ArrayList<>();
        if (item.channel != null) {
            List<Map<String, Object>> doubles = maps(item.channel, "doubles");
            if (!doubles.isEmpty()) {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> d : doubles) {
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("title", str(d, "title"));
                    e.put("double_id", num(d, "doubleId"));
                    e.put("live_id", num(d, "liveId"));
                    list.add(e);
                }
                data.put("doubles", list);
            }
            if (item.channel.get("bigtv") != null) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("name", "bigtv");
                p.put("params", item.channel.get("bigtv"));
                plugins.add(p);
            }
        }
        long expiry = now.getEpochSecond() + streamLifetimeHours * 3600;
        // a lifetime of 0: the URL carries no expiry ("e")
        String url = "http://" + streamHost + "/hls/" + id + "/master.m3u8" + (streamLifetimeHours > 0 ? "?e=" + expiry : "");
        Map<String, Object> media = new LinkedHashMap<>();
        media.put("errors", error(item));
        media.put("sources", obj("m3u8", obj("auto", url)));
        List<Object> medialist = new ArrayList<>();
        medialist.add(media);
        data.put("playlist", obj("medialist", medialist));
        data.put("plugins", plugins);
        reply.put("data", data);
        return reply;
    }

    private Map<String, Object> broadcastEntry(Occurrence occ) {
        Map<String, Object> b = occ.broadcast;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", num(b, "liveId"));
        e.put("title", str(b, "title"));
        // Moscow wall-clock written as epoch seconds (= true epoch + 10800); the app subtracts 3 h
        e.put("realDateStartTS", occ.start.toEpochSecond(ZoneOffset.UTC));
        e.put("realDateEndTS", occ.end.toEpochSecond(ZoneOffset.UTC));
        e.put("pictures", image(str(b, "picture") + "-480x270"));
        return e;
    }

    private static Map<String, Object> withServerTime(List<Object> data, Instant now) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("data", data);
        reply.put("metadata", obj("serverTime", now.getEpochSecond()));
        return reply;
    }

    // The occurrence of a daily broadcast that is on air at 'now', or null.
    private static Occurrence occurrenceAt(Map<String, Object> b, Instant now) {
        LocalDateTime wall = LocalDateTime.ofInstant(now, MOSCOW);
        for (int day = -1; day <= 0; day++) {
            Occurrence occ = occurrence(b, wall.toLocalDate().plusDays(day));
            if (!occ.start.isAfter(wall) && occ.end.isAfter(wall)) {
                return occ;
            }
        }
        return null;
    }

    // Start and end (Moscow wall-clock) of a broadcast on the given Moscow day.
    private static Occurrence occurrence(Map<String, Object> b, LocalDate day) {
        int start = minutes(str(b, "start"));
        int end = minutes(str(b, "end"));
        if (end <= start) {
            end += 24 * 60;
        }
        LocalDateTime midnight = day.atStartOfDay();
        return new Occurrence(b, midnight.plusMinutes(start), midnight.plusMinutes(end));
    }

    private static String error(LiveItem item) {
        Map<String, Object> owner = item.channel != null ? item.channel : item.broadcast;
        Object e = owner.get("error");
        return e == null ? "" : e.toString();
    }

    private String image(String name) {
        return "http://" + imageHost + "/img/" + name + ".png";
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static Map<String, Object> obj(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static String str(Map<String, Object> m, String key) {
        return (String) m.get(key);
    }

    private static long num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).longValue();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? new ArrayList<>() : (List<Map<String, Object>>) v;
    }
}
