// Stand-in for the run-control framework: a vector parameter value, printed as [a, b].
package rcms.fm.fw.parameter.type;

import java.util.Vector;

public class VectorT<E> extends Vector<E> {
}
