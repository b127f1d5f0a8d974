/*
 * Names the function manager's parameters and builds, once at class load, the static parameter set
 * that MyFunctionManager's constructor assigns to its parameterSet through addParameters. The
 * string constants give each parameter its name, and the set is keyed by those values. Because the
 * set is a single static object, every function manager instance gets the same one.
 */
package rcms.fm.app.level1tracker;

import rcms.fm.fw.parameter.FunctionManagerParameter;
import rcms.fm.fw.parameter.FunctionManagerParameter.Exported;
import rcms.fm.fw.parameter.ParameterSet;
import rcms.fm.fw.parameter.type.DoubleT;
import rcms.fm.fw.parameter.type.IntegerT;
import rcms.fm.fw.parameter.type.StringT;

public class MyParameters {
    
    public static final String SID = "SID";
    public static final String STATE = "STATE";
    public static final String RUN_TYPE = "RUN_TYPE";
    public static final String RUN_MODE = "RUN_MODE";
    public static final String GLOBAL_CONF_KEY = "GLOBAL_CONF_KEY";
    public static final String RUN_NUMBER = "RUN_NUMBER";
    public static final String ACTION_MSG = "ACTION_MSG";
    public static final String ERROR_MSG = "ERROR_MSG";
    
    /**
     * These three values are mixed case, unlike the other names, and the parameters are registered
     * under exactly this text.
     */
    public static final String FECERROR = "FecError";
    public static final String FEDERROR = "FedError";
    public static final String TRGERROR = "TrgError";   
       
    public static final String COMPLETION = "COMPLETION";
    
    public static final String FED_REINIT = "FED_REINIT";
    public static final String FED_FASTINIT = "FED_FASTINIT";
   
    /**
     * RUN_MODE, GLOBAL_CONF_KEY, FORCE_REFRESH and RU_INSTANCE_VECTOR are named here but are not
     * put into the set below.
     */
    public static final String FORCE_REFRESH = "FORCE_REFRESH";
    
    public final static String RU_INSTANCE_VECTOR = "RU_INSTANCE_VECTOR";
    
    /**
     * The parameters of this function manager.
     * Most of them are read only; FED_REINIT and FED_FASTINIT can be set by the user.
     */
    public static final ParameterSet<FunctionManagerParameter>  LVL_ONE_PARAMETER_SET = new ParameterSet<FunctionManagerParameter>();
    static {
        LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<StringT>(MyParameters.ACTION_MSG, new StringT(""), Exported.READONLY));		
		// Numeric entries start at -1 and text entries at an empty string, until they are given
		// real values.
		LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<DoubleT>(MyParameters.COMPLETION, new DoubleT(-1),Exported.READONLY));
    	LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<IntegerT>(MyParameters.SID, new IntegerT(-1), Exported.READONLY));
        LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<StringT>(MyParameters.STATE, new StringT(""), Exported.READONLY));
        LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<StringT>(MyParameters.RUN_TYPE, new StringT(""),Exported.READONLY));
		LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<IntegerT>(MyParameters.RUN_NUMBER, new IntegerT(-1), Exported.READONLY));
		// These two flags are held as the text "false" rather than as booleans, so code reading
		// them must compare strings. They are the only entries put without Exported.READONLY.
		LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<StringT>(MyParameters.FED_REINIT, new StringT("false"))); 
		LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<StringT>(MyParameters.FED_FASTINIT, new StringT("false"))); 
		
		LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<StringT>(MyParameters.ERROR_MSG, new StringT(""), Exported.READONLY));
		LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<StringT>(MyParameters.FECERROR, new StringT(""), Exported.READONLY));
		LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<StringT>(MyParameters.FEDERROR, new StringT(""), Exported.READONLY));
		LVL_ONE_PARAMETER_SET.put(new FunctionManagerParameter<StringT>(MyParameters.TRGERROR, new StringT(""), Exported.READONLY));	
		
    }
}
