/*
 * Connects to a broker on localhost port 7000 with dataset "pie2", calls "test-service1a" with an
 * empty map and no read timeout, then prints the reply's error code and message.
 */
import com.lormelia.pie.PIESocketClient;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;

import java.io.IOException;
import java.util.HashMap;

public class TestMe {

    public static void main(String[] args) throws PieException, IOException {
        
        PIESocketClient p = new PIESocketClient("localhost", 7000, "pie2");
        ApiResponse r = p.execute("test-service1a", new HashMap());
        System.out.println(r.getErrorCode());
        System.out.println(r.getErrorMessage());
        
    }
}
