package de.velvonia.metaengine.schema;

/**
 * Details of one trigger, read from %Dictionary.CompiledTrigger.
 */
public class DBTrigger {

    private String _trigger_code;
    private String _triggerName;
    private String _event;
    private String _event_type;
    private Integer _order;

    public String getTrigger_code() {
        return _trigger_code;
    }

    public void setTrigger_code(String trigger_code) {
        _trigger_code = trigger_code;
    }

    public String getTriggerName() {
        return _triggerName;
    }

    public void setTriggerName(String triggerName) {
        _triggerName = triggerName;
    }

    public String getEvent() {
        return _event;
    }

    public void setEvent(String event) {
        _event = event;
    }

    /**
     * The time of the trigger (BEFORE or AFTER).
     */
    public String getEvent_type() {
        return _event_type;
    }

    public void setEvent_type(String event_type) {
        _event_type = event_type;
    }

    /**
     * Boxed, so a trigger without an order keeps null; an int argument is accepted as well.
     */
    public Integer getOrder() {
        return _order;
    }

    public void setOrder(Integer order) {
        _order = order;
    }
}
