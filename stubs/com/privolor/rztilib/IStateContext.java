// Stand-in for the host framework (com.privolor.rztilib): the state the host runs a step in.
package com.privolor.rztilib;

public interface IStateContext {
}
