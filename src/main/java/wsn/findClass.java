package wsn;

public class findClass {

    /**
     * Needs a public no-arg constructor; other classes throw ClassCastException.
     */
    public static processMessage zhao(String _str) throws Exception {
        processMessage pm = null;

        Class clazz = Class.forName(_str);

        pm = (processMessage) clazz.newInstance();

        return pm;

    }

}
