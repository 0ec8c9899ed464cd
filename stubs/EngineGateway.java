/*
 * EngineGateway: a small local stand-in for the app's KataGo engine gateway, its review (analysis)
 * service and its update manifest server, for development and tests. It is NOT KataGo: its moves
 * and scores come from a few simple Go heuristics.
 *
 *   java stubs/EngineGateway.java PORT [UPDATE_MANIFEST_FILE]      (JDK 17, no libraries)
 *
 * Listens on 127.0.0.1:PORT only (PORT 0 picks a free port) and prints one line
 * "EngineGateway listening on 127.0.0.1:PORT" once ready. Any path prefix works (/katago/genmove).
 *
 *   POST .../genmove {"size":9,"komi":7.5,"handicap":0,"color":"B","visits":16,"moves":["B D4","W pass"]}
 *                    -> {"move":"C3"}, or {"move":"pass"} when no legal move is left but own eyes
 *   POST .../analyze {"size":9,"komi":7.5,"visits":100,"moves":["B D4","W PASS"]}
 *                    -> {"turns":[{"turn":1,"color":"B","played":"D4","best":"C7","playedScore":-2.5,
 *                        "bestScore":-2.5,"lossPoints":0.0}, ...]}   (one turn per move, deterministic)
 *   GET  ....json    -> UPDATE_MANIFEST_FILE as application/json; 404 when none was given
 *
 * A move is "B" or "W", a space, then a GTP coordinate (letters skip I, row 1 at the bottom) or
 * pass. Moves are replayed in order with captures, no suicide and simple ko; colours need not
 * alternate, so handicap stones are plain "B" moves (the handicap number itself is not used).
 * size, moves and (for genmove) color are required; komi defaults to 7.5, visits to 1, handicap
 * to 0. Malformed requests and illegal moves get HTTP 400 with a short text.
 *
 * Scores are rough points for the mover after the move, with komi: stones + prisoners + territory
 * (small empty areas bordered by one colour only; elsewhere empty points 1 or 2 steps nearer to one
 * colour count 0.5 or 0.25), minus 3 per own stone left in atari, plus 1 per opposing one. best is
 * the move (or pass) scoring highest, and lossPoints = bestScore - playedScore. genmove prefers
 * captures, then saving own stones in atari, then any move but self-atari, never fills an own eye,
 * and ranks moves within that order by the score plus noise that shrinks as visits grow.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineGateway {
    static final String LETTERS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";
    static final String TEXT = "text/plain; charset=utf-8", JSON = "application/json; charset=utf-8";
    static Path manifest;

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2 || !args[0].matches("\\d{1,5}")) {
            System.err.println("usage: java stubs/EngineGateway.java PORT [UPDATE_MANIFEST_FILE]");
            System.exit(2);
        }
        manifest = args.length == 2 ? Path.of(args[1]) : null;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", EngineGateway::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("EngineGateway listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            if (method.equals("POST") && path.endsWith("/genmove")) send(ex, 200, JSON, genMove(readBody(ex)));
            else if (method.equals("POST") && path.endsWith("/analyze")) send(ex, 200, JSON, analyze(readBody(ex)));
            else if (!method.equals("GET") || !path.endsWith(".json")) send(ex, 404, TEXT, "not found");
            else if (manifest == null || !Files.isReadable(manifest)) send(ex, 404, TEXT, "no update manifest");
            else send(ex, 200, JSON, Files.readAllBytes(manifest));
        } catch (BadRequest e) {
            send(ex, 400, TEXT, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, "internal error: " + e);
        } finally {
            ex.close();
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> readBody(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readNBytes(1 << 20);
        if (ex.getRequestBody().read() != -1) throw new BadRequest("body too large");
        Object body = new Json(new String(bytes, StandardCharsets.UTF_8)).parse();
        if (!(body instanceof Map)) throw new BadRequest("body must be a JSON object");
        return (Map<String, Object>) body;
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- endpoints ----------------------------------------------------------------------------

    static String genMove(Map<String, Object> req) {
        int size = intField(req, "size", null, 2, 25);
        double komi = numField(req, "komi", 7.5);
        int visits = intField(req, "visits", 1, 0, Integer.MAX_VALUE);
        intField(req, "handicap", 0, 0, 400);
        int me = color(stringField(req, "color"));
        Board board = new Board(size);
        List<String> moves = movesField(req);
        for (int i = 0; i < moves.size(); i++) {
            Move m = parseMove(moves.get(i), size, i + 1);
            if (board.play(m.point, m.color) < 0) throw new BadRequest("illegal move " + (i + 1) + ": " + moves.get(i));
        }
        double noise = 3.0 / Math.sqrt(1.0 + visits), bestKey = Double.NEGATIVE_INFINITY;
        int best = -1;
        for (int p = 0; p < size * size; p++) {
            Board after = new Board(board);
            int captured = after.play(p, me);
            if (captured < 0) continue;
            int tier = tier(board, after, p, me, captured);
            if (tier < 2 && board.isOwnEye(p, me)) continue;
            double key = tier * 1000 + score(after, me, komi) + ThreadLocalRandom.current().nextDouble() * noise;
            if (key > bestKey) {
                bestKey = key;
                best = p;
            }
        }
        return "{\"move\":\"" + board.gtp(best) + "\"}";
    }

    /** 3 captures, 2 saves an adjacent own chain from atari, 1 anything else, 0 self-atari. */
    static int tier(Board before, Board after, int p, int me, int captured) {
        if (captured > 0) return 3;
        int libs = after.chain(p).libs;
        for (int q : before.adj[p]) {
            if (before.grid[q] == me && before.chain(q).libs == 1 && libs >= 2) return 2;
        }
        return libs == 1 ? 0 : 1;
    }

    static String analyze(Map<String, Object> req) {
        int size = intField(req, "size", null, 2, 25);
        double komi = numField(req, "komi", 7.5);
        intField(req, "visits", 1, 0, Integer.MAX_VALUE);
        Board board = new Board(size);
        List<String> moves = movesField(req);
        StringBuilder out = new StringBuilder("{\"turns\":[");
        for (int i = 0; i < moves.size(); i++) {
            Move m = parseMove(moves.get(i), size, i + 1);
            int best = -1;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (int p = -1; p < size * size; p++) {
                Board after = new Board(board);
                double s = after.play(p, m.color) < 0 ? Double.NEGATIVE_INFINITY : score(after, m.color, komi);
                if (s > bestScore) {
                    bestScore = s;
                    best = p;
                }
            }
            if (board.play(m.point, m.color) < 0) throw new BadRequest("illegal move " + (i + 1) + ": " + moves.get(i));
            double played = score(board, m.color, komi);
            out.append(i == 0 ? "{" : ",{").append("\"turn\":").append(i + 1)
                    .append(",\"color\":\"").append(m.color == 1 ? "B" : "W")
                    .append("\",\"played\":\"").append(m.text)
                    .append("\",\"best\":\"").append(board.gtp(best))
                    .append("\",\"playedScore\":").append(round(played))
                    .append(",\"bestScore\":").append(round(bestScore))
                    .append(",\"lossPoints\":").append(round(Math.max(0, bestScore - played))).append('}');
        }
        return out.append("]}").toString();
    }

    static double round(double v) { return Math.round(v * 10) / 10.0; }

    /** The rough score of a position for colour me, with the opponent to move next. */
    static double score(Board b, int me, double komi) {
        int n2 = b.grid.length;
        double s = b.prisoners[me] - b.prisoners[3 - me] + (me == 2 ? komi : -komi);
        boolean[] seen = new boolean[n2];
        for (int p = 0; p < n2; p++) {
            if (b.grid[p] == 0 || seen[p]) continue;
            Chain c = b.chain(p);
            int stones = c.stones.size();
            for (int q : c.stones) seen[q] = true;
            boolean mine = b.grid[p] == me;
            s += mine ? stones : -stones;
            if (c.libs == 1 && mine && c.lastLib != b.ko) s -= 3 * stones;
            if (c.libs == 1 && !mine) s += stones;
        }
        int[] dMe = b.distances(me), dOpp = b.distances(3 - me), owner = b.enclosedOwners(Math.max(4, n2 / 4));
        for (int p = 0; p < n2; p++) {
            if (b.grid[p] != 0) continue;
            if (owner[p] != 0) s += owner[p] == me ? 1 : -1;
            else if (dMe[p] <= 2 && dMe[p] < dOpp[p]) s += dMe[p] == 1 ? 0.5 : 0.25;
            else if (dOpp[p] <= 2 && dOpp[p] < dMe[p]) s -= dOpp[p] == 1 ? 0.5 : 0.25;
        }
        return s;
    }

    // ---- board --------------------------------------------------------------------------------

    record Move(int color, int point, String text) {}

    record Chain(List<Integer> stones, int libs, int lastLib) {}

    /** Point p = y * size + x with y = 0 the top row; colours are 1 black, 2 white, 0 empty. */
    static final class Board {
        final int size;
        final int[][] adj;
        int[] grid, prisoners = new int[3];
        int ko = -1;

        Board(int size) {
            this.size = size;
            grid = new int[size * size];
            adj = new int[size * size][];
            for (int p = 0; p < grid.length; p++) {
                int x = p % size, y = p / size;
                adj[p] = java.util.stream.IntStream.of(x > 0 ? p - 1 : -1, x < size - 1 ? p + 1 : -1,
                        y > 0 ? p - size : -1, y < size - 1 ? p + size : -1).filter(q -> q >= 0).toArray();
            }
        }

        Board(Board o) {
            size = o.size;
            adj = o.adj;
            grid = o.grid.clone();
            prisoners = o.prisoners.clone();
            ko = o.ko;
        }

        /** Plays p (-1 = pass) for colour c: the number of stones captured, or -1 (board unchanged) if illegal. */
        int play(int p, int c) {
            if (p < 0) {
                ko = -1;
                return 0;
            }
            if (grid[p] != 0 || p == ko) return -1;
            grid[p] = c;
            int captured = 0, lastCaptured = -1;
            for (int q : adj[p]) {
                if (grid[q] != 3 - c) continue;
                Chain enemy = chain(q);
                if (enemy.libs > 0) continue;
                for (int s : enemy.stones) grid[s] = 0;
                captured += enemy.stones.size();
                lastCaptured = q;
            }
            Chain own = chain(p);
            if (own.libs == 0) {
                grid[p] = 0;
                return -1;
            }
            ko = captured == 1 && own.stones.size() == 1 && own.libs == 1 ? lastCaptured : -1;
            prisoners[c] += captured;
            return captured;
        }

        Chain chain(int p) {
            boolean[] seen = new boolean[grid.length], lib = new boolean[grid.length];
            List<Integer> stones = new ArrayList<>(List.of(p));
            seen[p] = true;
            int libs = 0, lastLib = -1;
            for (int i = 0; i < stones.size(); i++) {
                for (int q : adj[stones.get(i)]) {
                    if (grid[q] == grid[p] && !seen[q]) {
                        seen[q] = true;
                        stones.add(q);
                    } else if (grid[q] == 0 && !lib[q]) {
                        lib[q] = true;
                        libs++;
                        lastLib = q;
                    }
                }
            }
            return new Chain(stones, libs, lastLib);
        }

        /** Steps from each point to the nearest stone of colour c, moving through empty points only. */
        int[] distances(int c) {
            int[] d = new int[grid.length], queue = new int[grid.length];
            int head = 0, tail = 0;
            for (int p = 0; p < grid.length; p++) {
                d[p] = grid[p] == c ? 0 : Integer.MAX_VALUE;
                if (grid[p] == c) queue[tail++] = p;
            }
            while (head < tail) {
                int p = queue[head++];
                for (int q : adj[p]) {
                    if (grid[q] == 0 && d[q] == Integer.MAX_VALUE) {
                        d[q] = d[p] + 1;
                        queue[tail++] = q;
                    }
                }
            }
            return d;
        }

        /** Colour owning each empty point whose empty area (at most max points) borders that colour only. */
        int[] enclosedOwners(int max) {
            int[] owner = new int[grid.length];
            boolean[] seen = new boolean[grid.length];
            for (int p = 0; p < grid.length; p++) {
                if (grid[p] != 0 || seen[p]) continue;
                List<Integer> area = new ArrayList<>(List.of(p));
                seen[p] = true;
                int borders = 0;
                for (int i = 0; i < area.size(); i++) {
                    for (int q : adj[area.get(i)]) {
                        if (grid[q] != 0) borders |= grid[q];
                        else if (!seen[q]) {
                            seen[q] = true;
                            area.add(q);
                        }
                    }
                }
                if (borders != 3 && area.size() <= max) for (int q : area) owner[q] = borders;
            }
            return owner;
        }

        /** Empty, surrounded by c, and at most one opposing diagonal (none on the edge). */
        boolean isOwnEye(int p, int c) {
            if (grid[p] != 0) return false;
            for (int q : adj[p]) if (grid[q] != c) return false;
            int x = p % size, y = p / size, bad = 0, edge = 0;
            for (int[] d : new int[][] {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
                int dx = x + d[0], dy = y + d[1];
                if (dx < 0 || dy < 0 || dx >= size || dy >= size) edge = 1;
                else if (grid[dy * size + dx] == 3 - c) bad++;
            }
            return bad + edge <= 1;
        }

        String gtp(int p) {
            return p < 0 ? "pass" : LETTERS.charAt(p % size) + String.valueOf(size - p / size);
        }
    }

    // ---- request fields -----------------------------------------------------------------------

    static Move parseMove(String token, int size, int number) {
        String[] parts = token.trim().split("\\s+");
        if (parts.length != 2) throw new BadRequest("move " + number + " is not \"B|W COORD\": " + token);
        int c = color(parts[0]);
        if (parts[1].equalsIgnoreCase("pass")) return new Move(c, -1, parts[1]);
        int x = LETTERS.indexOf(Character.toUpperCase(parts[1].charAt(0)));
        int y = parts[1].matches(".\\d{1,2}") ? size - Integer.parseInt(parts[1].substring(1)) : -1;
        if (x < 0 || x >= size || y < 0 || y >= size) throw new BadRequest("move " + number + " has a bad coordinate: " + token);
        return new Move(c, y * size + x, parts[1]);
    }

    static int color(String s) {
        if (s.equalsIgnoreCase("B")) return 1;
        if (s.equalsIgnoreCase("W")) return 2;
        throw new BadRequest("colour must be B or W: " + s);
    }

    static double numField(Map<String, Object> m, String key, Double fallback) {
        Object v = m.get(key);
        if (v == null && fallback != null) return fallback;
        if (!(v instanceof Double d)) throw new BadRequest(key + " must be a number");
        return d;
    }

    static int intField(Map<String, Object> m, String key, Integer fallback, int min, int max) {
        double d = numField(m, key, fallback == null ? null : fallback.doubleValue());
        if (d != Math.rint(d) || d < min || d > max) throw new BadRequest(key + " must be an integer in " + min + ".." + max);
        return (int) d;
    }

    static String stringField(Map<String, Object> m, String key) {
        if (!(m.get(key) instanceof String s)) throw new BadRequest(key + " must be a string");
        return s;
    }

    static List<String> movesField(Map<String, Object> m) {
        if (!(m.get("moves") instanceof List<?> list)) throw new BadRequest("moves must be an array");
        List<String> moves = new ArrayList<>();
        for (Object o : list) {
            if (!(o instanceof String s)) throw new BadRequest("moves must hold strings");
            moves.add(s);
        }
        return moves;
    }

    static final class BadRequest extends RuntimeException {
        BadRequest(String message) { super(message); }
    }

    /** Reads objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Double), booleans, null. */
    static final class Json {
        static final Pattern TOKEN = Pattern.compile("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object parse() {
            Object v = value(0);
            if (skip() < s.length()) throw new BadRequest("unexpected text after JSON at offset " + i);
            return v;
        }

        int skip() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
            return i;
        }

        char peek() {
            if (skip() >= s.length()) throw new BadRequest("unexpected end of JSON");
            return s.charAt(i);
        }

        void expect(char c) {
            if (peek() != c) throw new BadRequest("expected '" + c + "' at offset " + i);
            i++;
        }

        Object value(int depth) {
            if (depth > 64) throw new BadRequest("JSON nested too deeply");
            char c = peek();
            if (c == '"') return string();
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                char close = c == '{' ? '}' : ']';
                i++;
                boolean more = peek() != close;
                while (more) {
                    if (c == '{') {
                        if (peek() != '"') throw new BadRequest("expected a key at offset " + i);
                        String key = string();
                        expect(':');
                        map.put(key, value(depth + 1));
                    } else {
                        list.add(value(depth + 1));
                    }
                    more = peek() == ',';
                    if (more) i++;
                }
                expect(close);
                return c == '{' ? map : list;
            }
            Matcher token = TOKEN.matcher(s).region(i, s.length());
            if (!token.lookingAt()) throw new BadRequest("bad JSON value at offset " + i);
            i = token.end();
            String t = token.group();
            return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null : Double.valueOf(t);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = next()) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = next();
                int k = "\"\\/bfnrt".indexOf(e);
                if (k >= 0) b.append("\"\\/\b\f\n\r\t".charAt(k));
                else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else throw new BadRequest("bad escape in JSON string at offset " + i);
            }
            return b.toString();
        }

        char next() {
            if (i >= s.length()) throw new BadRequest("unterminated JSON string");
            return s.charAt(i++);
        }
    }
}
