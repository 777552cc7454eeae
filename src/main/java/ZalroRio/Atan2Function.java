package ZalroRio;

/**
 * Returns the angle in radians between the positive x-axis and the ray from the origin to the point (y, x) where x and y are the values of the two specified float expressions. 
 */

public class Atan2Function extends SqlFunction implements ScriptFunction 
{
	public String describe() 
	{
		return "<rsb:info title='ATN2 ( float_expression1 , float_expression2 )' desc='Returns the angle in radians between the positive x-axis and the ray from the origin to the point (y, x) where x and y are the values of the two specified float expressions.'>" +	  
		  "<ns prefix=SqlMath " +
		  "       name=http://www.vendor.example/formatters/string />" +
		  "<input name='float_expression1' desc='The float expression that is the y-coordinate.' required='true' />" +
		  "<input name='float_expression2' desc='The float expression that is the x-coordinate.' required='true' />" +
		  "<output desc='The angle in radians between the two coordinates.' xs:type='double'/>" +
		  "</rsb:info>";
	}

	@Override
	public String evaluate(String[] parameters) throws SqlException
	{
    // Exactly two arguments; any other count raises an exception before parsing.
    if(parameters.length!=2)
      throw Messages.createException("ATN2", "Two parameters are required.");
		double[] val = new double[1];
		if(MathArgs.tryParseDouble(parameters[0], val)==false)
			MathArgs.invalidNumber("ATN2", parameters[0]);
		// val is reused for both parses, so y must be read before the second parse overwrites it.
		double y = val[0];
		if(MathArgs.tryParseDouble(parameters[1], val)==false)
			MathArgs.invalidNumber("ATN2", parameters[1]);
		double x = val[0];
		// y comes first: ATN2(1, 0) gives 1.5707963267948966.
		return "" + Math.atan2(y, x);
	}
}
