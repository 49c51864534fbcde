// Stand-in for the site's push server, which can't be had: listens on port 2196 (where PushClient dials),
// prints each client's first line, and sends each line read from standard input to every connected client.
// Run: java stubs/PushServer.java
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushServer
{
	public static void main(String[] args) throws Exception
	{
		List<PrintWriter> clients = Collections.synchronizedList(new ArrayList<>());
		ServerSocket server = new ServerSocket(2196);
		new Thread(() -> {
			while (true)
			{
				try
				{
					Socket socket = server.accept();
					System.out.println(new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine());
					clients.add(new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true));
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null; )
		{
			synchronized (clients)
			{
				for (PrintWriter client : clients)
					client.println(line);
			}
		}
	}
}
