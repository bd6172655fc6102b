/*
 * Handler contract: jmsClient.onMessage passes each received text to process.
 */
package wsn;

public interface processMessage {  
    
    public void process(String returnMessage);
     
}
