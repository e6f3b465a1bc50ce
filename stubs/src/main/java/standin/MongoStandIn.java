// Stand-in for a MongoDB server: de.bwaldvogel mongo-java-server with its in-memory backend on a
// loopback port (the data lives as long as the process). It reports MongoDB 4.2 (wire version 8),
// the oldest server the program's driver (5.x) talks to.
// Start: java standin.MongoStandIn <port>
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

public class MongoStandIn {

    /** A started server on 127.0.0.1:port (0: a free port, see getLocalAddress()). */
    public static MongoServer start(int port) {
        // Reports 4.2 but implements only a subset of MongoDB's commands.
        MongoServer server = new MongoServer(new MemoryBackend().version(new MongoVersion() {
            @Override
            public List<Integer> getVersionArray() {
                return List.of(4, 2, 0);
            }

            @Override
            public int getWireVersion() {
                return 8;
            }
        }));
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        MongoServer server = start(Integer.parseInt(args[0]));
        System.out.println("MongoDB stand-in on mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
    }
}
