// 更新服务器的替身: 在 127.0.0.1 上提供 FOLDER 目录中的真实文件, 供本机测试和试运行使用.
// 用法: java stubs/UpdateServer.java FOLDER PORT
// 程序通过 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT 指向这里, 所以请求行是代理收到的
// 绝对形式 (GET http://updates.example/resource/mac.zip), 只取其中的路径.
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Answers every request method alike: the path resolves under FOLDER, a missing file gets a
 * bodiless 404, an existing one its bytes.
 */
public class UpdateServer {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (file.isFile() ? " 200" : " 404"));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("UpdateServer serving " + folder + " on 127.0.0.1:" + args[1]);
    }
}
