/* Stand-in for the free text and image service (VideoService's textApi and imageApi settings):
 * java stubs/FreeService.java PORT. It prints each request it serves. */
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class FreeService {

    static int number(String regex, String s) {
        Matcher m = Pattern.compile(regex + "(\\d+)").matcher(s);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", x -> {
            String ask = URLDecoder.decode(x.getRequestURI().toString(), "UTF-8");
            System.out.println(ask);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (ask.startsWith("/text/")) {
                // As many lines as the request's first number asks for, each six of its words.
                String[] words = ask.substring(6).split("[\\s\\p{Punct}،]+");
                for (int i = 0; i < number("", ask); i++)
                    for (int j = 0; j < 6; j++) body.write((words[(i * 5 + j) % words.length] + (j < 5 ? " " : ".\n")).getBytes("UTF-8"));
            } else {
                // A JPEG of the size asked for, coloured from the prompt, with its scene number.
                int w = number("width=", ask), h = number("height=", ask);
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.getHSBColor(ask.hashCode() / 65536f, 0.7f, 0.6f));
                g.fillRect(0, 0, w, h);
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, w / 8));
                g.drawString("scene " + number("scene ", ask), w / 10, h / 2);
                ImageIO.write(img, "jpg", body);
            }
            x.sendResponseHeaders(200, body.size());
            x.getResponseBody().write(body.toByteArray());
            x.close();
        });
        server.start();
    }
}
