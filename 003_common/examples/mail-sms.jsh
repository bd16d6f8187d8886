// Example of the mail and SMS calls of 003_common (run with jshell, see the README): sends a mail over SMTP,
// reads the mailbox over IMAP and opens its window, then sends an SMS to a small gateway on a loopback port.
import de.fenletec.ito.common.util.*;
import java.util.Vector;
import com.sun.net.httpserver.HttpServer;

var mail = new Mail("bob@localhost", null, null, "alice@localhost", "Hello", "Hello Bob", new Vector<String>(), "127.0.0.1", "25");
mail.createSession();
mail.createMessage();
mail.sendMessage();

var box = new MailBox("imap", "127.0.0.1", "bob", "secret", "INBOX");
box.createSession();
box.connect();
box.setFolder();
System.out.println(box.getMessageCount() + " message(s) in " + box.getFolderUrl());
box.viewMessages(null);

var gateway = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
gateway.createContext("/sms", x -> { System.out.println("gateway got: " + new String(x.getRequestBody().readAllBytes())); x.sendResponseHeaders(200, -1); x.close(); });
gateway.start();
System.setProperty("sms.gatewayUrl", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/sms");
new SimpleSMS("+4911", "+4922", "Mail sent").submit();
gateway.stop(0);

Thread.sleep(20000);
/exit
