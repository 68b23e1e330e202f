package am.video.alldownloader.model;

/**
 * Simple object for options
 */

public class Option {

    private String name;
    private String label;
    private boolean enabled;

    /**
     * A null or empty name falls back to the label. Any nonzero enabled value counts as true.
     */
    public Option(String name, String label, int enabled) {
        if(name == null || name.equals("")){
            this.name = label;
        }else {
            this.name = name;
        }
        this.label = label;
        if(enabled == 0){
            this.enabled = false;
        }else{
            this.enabled = true;
        }
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
