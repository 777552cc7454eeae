/*
 * A named token with four independent boolean flags, all false at first. Equality and hashing
 * ignore the flags and compare names case-insensitively, against either another token or a plain
 * String.
 */
package ZalroRio;

class NamedToken {
  private String name;
  private boolean primary;
  private boolean secondary;
  private boolean tertiary;
  private boolean quaternary;
  public NamedToken(String name) 
  {
    this.name = name;
    this.primary = false;
    this.secondary = false;
    this.tertiary = false;
    this.quaternary = false;
  }

  /**
   * A null name reads as an empty string.
   */
  public String getName() { return name == null ? "" : this.name; }

  public void setName(String name) 
  {
    this.name = name;
  }

  public boolean isPrimary() 
  {
    return primary;
  }

  public void setPrimary(boolean primary) 
  {
    this.primary = primary;
  }

  public boolean isSecondary() 
  {
    return secondary;
  }

  public void setSecondary(boolean secondary) 
  {
    this.secondary = secondary;
  }

  public boolean isTertiary() 
  {
    return tertiary;
  }

  public void setTertiary(boolean tertiary) 
  {
    this.tertiary = tertiary;
  }

  public boolean isQuaternary() 
  {
    return quaternary;
  }

  public void setQuaternary(boolean quaternary) 
  {
    this.quaternary = quaternary;
  }

  @Override
  public String toString() 
  {
    return this.getName();
  }

  @Override
  public boolean equals(Object object) 
  {
    String name = null;
    if (object instanceof NamedToken)
      name = ((NamedToken) object).name;
    else if (object instanceof String)
      name = (String) object;
    
    // Two null names are equal. Otherwise the names are compared ignoring case, so new
    // NamedToken("Id").equals("ID") is true.
    if(name==null && this.name==null)
      return true;
    else if(name != null && name.equalsIgnoreCase(this.name))
      return true;
    return false;
  }

  @Override
  public int hashCode() 
  {
    // A null name hashes to 0.
    if (this.name == null)
      return 0;
    int hash = 0;
    for (int i = 0; i < this.name.length(); i++)
      hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(this.name.charAt(i)));
    return hash;
  }
}
