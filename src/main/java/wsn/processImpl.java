/*
 * Handler that prints each received message text after a fixed label.
 */
package wsn;

public class processImpl implements processMessage
{

    public void process(String m)
    {
        System.out.println("new message------: " + m);

    }

}
