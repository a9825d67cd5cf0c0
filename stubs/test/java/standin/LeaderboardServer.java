package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the game's leaderboard server, a SOAP 1.2 web service that no machine here has. It
 * serves the calls the client makes (NetworkSignIn, ReportScore, GetLeaderboardInRange,
 * NetworkFriendsUpdate) over HTTP on the loopback address, keeps in memory what it is sent and
 * answers from it: accounts by network user id, each account's friends, each board's latest
 * scores, ranked lowest first as every board of the game is. A call from an unknown account gets a
 * SOAP fault with status 500; failWith(status) makes it answer every call with that status.
 * shared() starts one server and points the client's setting leaderboard.url at it.
 */
public final class LeaderboardServer {

    private static LeaderboardServer shared;

    private final HttpServer http;
    /** Account id by network user id; account ids count from 1. */
    private final Map<String, Integer> accounts = new HashMap<>();
    private final List<String> names = new ArrayList<>();
    private final Map<Integer, Set<Integer>> friends = new HashMap<>();
    /** Board id to (account id to latest score). */
    private final Map<Integer, Map<Integer, Integer>> boards = new HashMap<>();
    private volatile int failStatus;

    private LeaderboardServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The one server of this class loader, started on first use; sets leaderboard.url to it. */
    public static synchronized LeaderboardServer shared() throws IOException {
        if (shared == null) {
            shared = new LeaderboardServer();
            System.setProperty("leaderboard.url", shared.url());
        }
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/live/v5.asmx";
    }

    /** 0 answers normally; any other value answers every call with that HTTP status. */
    public void failWith(int status) {
        failStatus = status;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = failStatus;
        String reply;
        if (status != 0) {
            reply = fault("Service failure");
        } else {
            try (InputStream in = exchange.getRequestBody()) {
                reply = answer(in.readAllBytes());
                status = 200;
            } catch (Exception e) {
                status = 500;
                reply = fault(e.getMessage());
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String answer(byte[] request) throws Exception {
        // The envelope's first element is taken as the Body. A SOAP 1.2 service would pass over a
        // Header in front of it, but this stub would read that Header as the Body.
        Element body = firstChild(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(request)).getDocumentElement());
        Element call = firstChild(body);
        String name = call.getTagName();
        StringBuilder result = new StringBuilder();
        switch (name) {
            case "NetworkSignIn": {
                String networkUser = text(call, "NetworkUserId");
                Integer id = accounts.get(networkUser);
                if (id == null) {
                    names.add(null);
                    id = names.size();
                    accounts.put(networkUser, id);
                }
                names.set(id - 1, text(call, "NetworkUsername"));
                result.append(id);
                break;
            }
            case "ReportScore": {
                int id = account(call);
                Map<Integer, Integer> board = boards.computeIfAbsent(number(call, "LeaderboardId"), k -> new HashMap<>());
                board.put(id, number(call, "myScore"));
                result.append(ranked(board, null).indexOf(id) + 1);
                break;
            }
            case "GetLeaderboardInRange": {
                int id = account(call);
                Map<Integer, Integer> board = boards.getOrDefault(number(call, "LeaderboardId"), new HashMap<>());
                Set<Integer> only = null;
                if (number(call, "friendsOnly") == 1) {
                    only = new LinkedHashSet<>(friends.getOrDefault(id, Set.of()));
                    only.add(id);
                }
                List<Integer> ranks = ranked(board, only);
                // Ranks count from 1; End is the first rank past the range.
                for (int rank = number(call, "Start"); rank < number(call, "End") && rank <= ranks.size(); rank++) {
                    int entry = ranks.get(rank - 1);
                    result.append("<LeaderboardEntry><OsaoId>").append(entry).append("</OsaoId><Rank>").append(rank)
                            .append("</Rank><UserName>").append(escape(names.get(entry - 1))).append("</UserName><Score>")
                            .append(board.get(entry)).append("</Score></LeaderboardEntry>");
                }
                break;
            }
            case "NetworkFriendsUpdate": {
                int id = account(call);
                Set<Integer> known = new LinkedHashSet<>();
                NodeList sent = call.getElementsByTagName("NetworkId");
                for (int i = 0; i < sent.getLength(); i++) {
                    Integer friend = accounts.get(sent.item(i).getTextContent());
                    if (friend != null) {
                        known.add(friend);
                        result.append("<int>").append(friend).append("</int>");
                    }
                }
                friends.put(id, known);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown call " + name);
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><" + name + "Response><" + name + "Result>" + result + "</" + name + "Result></"
                + name + "Response></soap12:Body></soap12:Envelope>";
    }

    /** The board's accounts (only those in the set, if one is given), lowest score first. */
    private static List<Integer> ranked(Map<Integer, Integer> board, Set<Integer> only) {
        List<Integer> ids = new ArrayList<>(board.keySet());
        if (only != null) {
            ids.retainAll(only);
        }
        ids.sort((a, b) -> Integer.compare(board.get(a), board.get(b)));
        return ids;
    }

    private int account(Element call) {
        int id = number(call, "OsaoUserId");
        if (id < 1 || id > names.size()) {
            throw new IllegalArgumentException("Unknown user " + id);
        }
        return id;
    }

    private static Element firstChild(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        throw new IllegalArgumentException("Empty element " + parent.getTagName());
    }

    private static String text(Element call, String field) {
        return call.getElementsByTagName(field).item(0).getTextContent();
    }

    private static int number(Element call, String field) {
        return Integer.parseInt(text(call, field).trim());
    }

    private static String fault(String reason) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><soap12:Fault><soap12:Code><soap12:Value>soap12:Receiver</soap12:Value></soap12:Code>"
                + "<soap12:Reason><soap12:Text>" + escape(reason) + "</soap12:Text></soap12:Reason></soap12:Fault>"
                + "</soap12:Body></soap12:Envelope>";
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
