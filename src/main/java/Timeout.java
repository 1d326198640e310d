/**
 * Thread that sleeps two minutes, or less if interrupted, then calls TestIndication.TimeOut to end
 * the process with 4 or 5.
 */
class Timeout extends Thread {
    private Thread parent;
    private TestIndication ti;
    private String user_id;
    private String password;
    private String port;

    public Timeout(Thread parent, String user_id, String password, String portNumber) {
        this.parent = parent;
        ti = new TestIndication(user_id, password, portNumber);
    }
    
    public void run() {
        try {
            sleep(120000);
        } catch (InterruptedException e) {
        }
        ti.TimeOut();
    }
}
