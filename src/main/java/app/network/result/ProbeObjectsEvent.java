/*
 * State-machine payload holding a set of ThemisProbeCandidate objects.
 */
package app.network.result;

import themis.probe.ThemisProbeCandidate;
import com.sollevel.statemachine.Payload;
import java.util.LinkedHashSet;

public class ProbeObjectsEvent extends Payload {
    /**
     * The constructor copies the given set into this one, keeping insertion order and dropping
     * duplicates. A null argument makes addAll throw NullPointerException, and the getter returns
     * this internal set.
     */
    private LinkedHashSet<ThemisProbeCandidate> probeObjects = new LinkedHashSet<>();

    public ProbeObjectsEvent(LinkedHashSet<ThemisProbeCandidate> prbObj) {
        probeObjects.addAll(prbObj);
    }

    public LinkedHashSet<ThemisProbeCandidate> getProbeObjects() { return probeObjects; }
}
