// Stand-in for the web server of an XWEB monitoring unit, the server that MultiGraph talks to.
// The unit can't be had: this serves the applet page (the JNLP template multigraph.jnlp), the jar,
// the language strings (lang-<LANGSTR>.txt) and the records of sample-log.txt through the download
// calls of the models 3000, 300 and 500. The density and skip fields of a request are not used.
// Plain sockets, as the model 300 request carries '|' raw in its URL, which com.sun.net.httpserver refuses.
// Run from the project folder: java stubs/XwebServer.java [port]   (port 0 or none: a free one)
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class XwebServer
{
	public static void main(String[] args) throws IOException
	{
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 0, 50, InetAddress.getLoopbackAddress());
		System.out.println("XWEB stand-in on port " + server.getLocalPort());
		accept(server);
	}

	// starts the stand-in in this process, for the tests
	public static ServerSocket start() throws IOException
	{
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> accept(server));
		t.setDaemon(true);
		t.start();
		return server;
	}

	static void accept(ServerSocket server)
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
			catch (IOException e)
			{
			}
		}
	}

	static void serve(Socket s)
	{
		try (s)
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = readLine(in).split(" ");
			int length = 0;
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
				if (h.toLowerCase(Locale.ROOT).startsWith("content-length:"))
					length = Integer.parseInt(h.substring(15).trim());
			String body = new String(in.readNBytes(length), UTF_8).trim();
			String path = request[1];
			String query = "";
			if (path.indexOf('?') >= 0)
			{
				query = path.substring(path.indexOf('?') + 1);
				path = path.substring(0, path.indexOf('?'));
			}
			String type = "text/plain; charset=UTF-8";
			String status = "200 OK";
			byte[] answer;
			try
			{
				switch (path)
				{
					case "/multigraph.jnlp":
						type = "application/x-java-jnlp-file";
						answer = jnlp(s.getLocalPort(), fields(query)).getBytes(UTF_8);
						break;
					case "/multigraph.jar":
						type = "application/java-archive";
						answer = Files.readAllBytes(Path.of("target/multigraph.jar"));
						break;
					case "/cgi-bin/getlang.cgi":
						answer = lang(body).getBytes(UTF_8);
						break;
					case "/cgi-bin/nph-graphdata.cgi":
						answer = xjstat(body.split(" ")).getBytes(UTF_8);
						break;
					case "/cgi-bin/xweb300":
						answer = masked(fields(query)).getBytes(UTF_8);
						break;
					case "/cgi-bin/viewLog.cgi":
						answer = masked(fields(body)).getBytes(UTF_8);
						break;
					default:
						status = "404 Not Found";
						answer = (path + " not found\n").getBytes(UTF_8);
				}
			}
			catch (Exception e)
			{
				status = "500 Server Error";
				answer = (e + "\n").getBytes(UTF_8);
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + answer.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
			if (!request[0].equals("HEAD"))
				out.write(answer);
			out.flush();
		}
		catch (Exception e)
		{
		}
	}

	static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
			if (c != '\r')
				line.append((char) c);
		return line.toString();
	}

	static Map<String, String> fields(String form)
	{
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&"))
			if (pair.indexOf('=') > 0)
				fields.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
		return fields;
	}

	static String jnlp(int port, Map<String, String> fields) throws IOException
	{
		String page = Files.readString(Path.of("stubs/multigraph.jnlp")).replace("@CODEBASE@", "http://127.0.0.1:" + port + "/");
		if (fields.containsKey("Xweb"))
			page = page.replace("\t</applet-desc>", "\t\t<param name=\"Xweb\" value=\"" + fields.get("Xweb") + "\"/>\n\t</applet-desc>");
		return page;
	}

	// LANGTEXT=<lang>|<section>|KEY|KEY|...: the text of each key, one a line, in the order asked
	static String lang(String body) throws IOException
	{
		String[] asked = body.substring(body.indexOf('=') + 1).split("\\|");
		Map<String, String> texts = new HashMap<>();
		for (String line : Files.readAllLines(Path.of("stubs/lang-" + asked[0] + ".txt"), UTF_8))
			if (!line.startsWith("#") && line.indexOf('=') > 0)
				texts.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		StringBuilder answer = new StringBuilder();
		for (int k = 2; k < asked.length; k++)
			answer.append(texts.getOrDefault(asked[k], asked[k])).append('\n');
		return answer.toString();
	}

	// the log's records of uid from start to end: uid, time, flags, then the values in the order of columns
	static List<String[]> records(String uid, long start, long end, Map<String, Integer> columns) throws IOException
	{
		List<String[]> found = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of("stubs/sample-log.txt")))
		{
			String[] r = line.trim().split("\\s+");
			if (line.startsWith("#"))
				continue;
			if (r[0].equals("ids"))
			{
				for (int k = 1; k < r.length; k++)
					columns.put(r[k], k + 2);
			}
			else if (r[0].equals(uid) && Long.parseLong(r[1]) >= start && Long.parseLong(r[1]) <= end)
				found.add(r);
		}
		return found;
	}

	// model 3000: xjstat <db>1 2 <uid> <start> <end> <density> <analog ids> <ofs> <imp> <ofra> <alim> <count> <skip>
	static String xjstat(String[] t) throws IOException
	{
		Map<String, Integer> columns = new HashMap<>();
		StringBuilder answer = new StringBuilder();
		int count = Integer.parseInt(t[12]);
		for (String[] r : records(t[3], Long.parseLong(t[4]), Long.parseLong(t[5]), columns))
		{
			if (count-- <= 0)
				break;
			answer.append(r[1]).append('/').append(r[2]);
			for (String id : ids(t[7]))
				answer.append('/').append(r[columns.get(id)]);
			String bits = "";
			for (int k = 8; k <= 11; k++)
				for (String id : ids(t[k]))
					bits += r[columns.get(id)];
			if (!bits.isEmpty())
				answer.append('/').append(bits);
			answer.append('\n');
		}
		return answer.append("LOADOK\n").toString();
	}

	static String[] ids(String list)
	{
		return list.equals("-") ? new String[0] : list.split("/");
	}

	// models 300 and 500: the record count, then time|status|the value of each Mask id|
	static String masked(Map<String, String> f) throws IOException
	{
		Map<String, Integer> columns = new HashMap<>();
		List<String[]> found = records(f.get("UID"), Long.parseLong(f.get("StartTime")), Long.parseLong(f.get("EndTime")), columns);
		StringBuilder answer = new StringBuilder(found.size() + "\n");
		for (String[] r : found)
		{
			// status: 1 valid, 2 defrost, 3 no data, 4 device stop
			char status = r[2].charAt(0) == '1' ? '3' : r[2].charAt(1) == '1' ? '2' : r[2].charAt(2) == '1' ? '4' : '1';
			answer.append(r[1]).append('|').append(status).append('|');
			// fixed widths: the applet finds each column at the same place as in the first record
			for (String id : f.get("Mask").split("\\|"))
			{
				String v = r[columns.get(id)];
				answer.append(v.contains(".") ? String.format(Locale.ROOT, "%6.1f", Float.parseFloat(v)) : v).append('|');
			}
			answer.append('\n');
		}
		return answer.append("LOADOK\n").toString();
	}
}
