package com.meldavo.nativenetworking.meeting;

/**
 * A location chooser that marks the place tapped in its list as the current choice.
 */
public interface LocationSelector {
    void selectLocation(LocationIdPair locationIdPair);
}
