package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the app's web backend: answers the app's /App/... requests from the data file's content, kept in memory. */
public class BackendServer {
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    private final HttpServer http;
    final Store store;
    private final Map<String, Handler> routes = new HashMap<>();

    private BackendServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        LoginApi.add(routes);
        FragmentApi.add(routes);
        FlowApi.add(routes);
        ProjectApi.add(routes);
        AppApi.add(routes);
        ConstructionLogApi.add(routes);
        ContactsApi.add(routes);
        AttendanceApi.add(routes);
        WorkerApi.add(routes);
        MaterialsApi.add(routes);
        MachineApi.add(routes);
        PersonnelApi.add(routes);
        MixOutputApi.add(routes);
        FactorCheckApi.add(routes);
        FactorEditApi.add(routes);
        FormApi.add(routes);
        ContractApi.add(routes);
        InfoApi.add(routes);
        SalaryApi.add(routes);
        ChatApi.add(routes);
        http.createContext("/", this::serve);
    }

    public static BackendServer start(int port) {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            BackendServer s = new BackendServer(h, Store.load(System.getProperty("stub.data", "stubs/server/data.json")));
            h.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** A company's data as the server holds it now, and a kept upload: what reached the server, for tests. */
    public org.json.JSONObject company(String id) {
        return store.company(id);
    }

    public byte[] upload(String path) {
        return store.uploads.get(path);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("listening on 127.0.0.1:" + s.port());
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        Req r = null;
        try {
            r = new Req(ex, store, port());
            String path = ex.getRequestURI().getPath();
            Handler h = routes.get(path.startsWith("/App/Upload/") ? "/App/Upload/" : path);
            byte[] upload = store.uploads.get(path);
            if (h == null && upload != null) {
                r.type = java.net.URLConnection.guessContentTypeFromName(path);
                out = upload;
            } else if (h == null) {
                status = 404;
                out = "not found";
            } else synchronized (store) {
                out = h.handle(r);
            }
        } catch (Req.NoSession e) {
            out = Req.err("登录已失效，请重新登录！");
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = Req.err(String.valueOf(e));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        Req.send(ex, r == null ? null : r.type, status, out);
    }
}
