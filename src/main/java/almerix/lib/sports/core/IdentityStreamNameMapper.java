package almerix.lib.sports.core;

public class IdentityStreamNameMapper implements StreamNameMapper
{

  @Override
  public String getOutputStreamName(String inputStreamName)
  {
    // return input as output stream name
    return inputStreamName;

  }

  @Override
  public boolean isAggregated()
  {
    return false;
  }

}
