/*
 * Creates a processMessage handler by loading the named class and calling its no-argument
 * constructor.
 */
package wsn;

public class findClass {

    public static processMessage zhao(String className) throws Exception {
        Class clazz = Class.forName(className);

        return (processMessage) clazz.newInstance();

    }

}
