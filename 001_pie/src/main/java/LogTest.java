/*
 * Serializes an object to XML with XStream and reads it back, using a custom map converter that
 * writes each entry as the value's element with the key in a "key" attribute. main registers the
 * converter, writes a LogTest to standard output and to a string, parses that string back and
 * prints it, then prints a freshly built LogTest so the two can be compared. toString casts every
 * map value to LogInner, so it needs every value in the map to be one.
 */
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.alias.ClassMapper;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.AbstractCollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class LogTest {
    private static final org.apache.log4j.Logger logger=
      org.apache.log4j.Logger.getLogger(LogTest.class);

    private String name = "bob";
    private String house = "whatsit";
    private Map myMap = new HashMap();

    public LogTest() {
        // Three entries, each with a LogInner whose name is "mary", so toString lists chicken,
        // camel and monkey with that name.
        myMap.put("chicken", new LogInner());
        myMap.put("camel", new LogInner());
        myMap.put("monkey", new LogInner());
    }

    public String toString() {
        String mapString = "";
        Iterator iter = myMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            LogInner value = (LogInner)entry.getValue(); 
            // Lines come out in HashMap iteration order, which is unspecified, so the order can
            // differ between the original and the parsed copy.
            mapString = mapString + entry.getKey() + "=" + value.name + "\n";
        }

        return name + "\n" + house + "\n" + mapString;
    }


   
    public static void main(String[] args) {
        XStream stream = new XStream();

    	// Replaces XStream's handling of any Map type, because canConvert accepts every class
    	// assignable to Map.
    	stream.registerConverter(new AbstractCollectionConverter(stream.getClassMapper(), "type") {
    		public boolean   canConvert(Class type) {
    			return Map.class.isAssignableFrom(type);
    		}

			public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
				Map map = (Map) source;
                Iterator iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    Object item = entry.getValue();
                    // A null value is written as the element name that the class mapper gives
                    // ClassMapper.Null, still carrying its key, so the entry survives the round
                    // trip.
                    if (item == null) {
                        writer.startNode(super.classMapper.lookupName(ClassMapper.Null.class));
                        writer.addAttribute("key", entry.getKey().toString());
                        writer.endNode();
                    } else {
                        // The element name comes from the value's class, so readItem can pick the
                        // class back out when parsing.
                        writer.startNode(super.classMapper.lookupName(item.getClass()));
                        writer.addAttribute("key", entry.getKey().toString());
                        context.convertAnother(item);
                        writer.endNode();
                    }
                }

			}

			public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
				// Builds an empty map of the declared field type, HashMap here, which is then
				// filled one child element at a time.
				Map map = (Map) super.createCollection(context.getRequiredType());
				while (reader.hasMoreChildren()) {
					reader.moveDown();

					// Keys always come back as strings, because marshal writes
					// entry.getKey().toString().
					String key = reader.getAttribute("key");
					// readItem is called on the child element while the reader is moved down into
					// it, then moveUp returns to the map element for the next entry.
					Object value = super.readItem(reader, context, map);
					map.put(key, value);

					reader.moveUp();
				}
				return map;
			}
		});

    	stream.toXML(new LogTest(), new OutputStreamWriter(System.out));
        StringWriter w = new StringWriter();
        stream.toXML(new LogTest(), w);
        System.out.println(stream.fromXML(w.toString()));
        System.out.println(new LogTest());
    }

	/**
	 * Static nested class, so XStream can create it without an enclosing LogTest.
	 */
	public static class LogInner {
        private String name="mary";
    }

}
