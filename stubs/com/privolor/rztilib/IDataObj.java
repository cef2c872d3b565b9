// Stand-in for the host framework (com.privolor.rztilib): the data that a step hands on.
package com.privolor.rztilib;

public interface IDataObj {
}
