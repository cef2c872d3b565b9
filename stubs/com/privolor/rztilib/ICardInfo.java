// Stand-in for the host framework (com.privolor.rztilib): a card that a reader hands back, with
// what the host's example reads of it.
package com.privolor.rztilib;

import java.util.Map;

public interface ICardInfo extends IDataObj {
    Map<String, Object> getValues();
}
