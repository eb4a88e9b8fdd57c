package lanvoro.libbn.exceptions;

/**
 * A variable that a record or data set does not hold.
 */
public class InvalidVariableException extends Exception
{
  public InvalidVariableException(String message)
  {
    super(message);
  }
}
