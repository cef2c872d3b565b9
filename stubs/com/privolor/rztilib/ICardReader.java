// Stand-in for the host framework (com.privolor.rztilib) that loads this component: the card
// reader contract, with the members that OcrCardReader overrides.
package com.privolor.rztilib;

public interface ICardReader {
    String getType();

    String getError();

    boolean init(String args);

    void release();

    boolean open();

    void close();

    IDataObj execute(IStateContext ctx, IDataObj data);

    ICardInfo read();
}
