package com.zallador.security.sin.is.ldap;

/**
*
* Base class for any object that can be pooled via the ObjectPool class.
*
*/

public abstract class PooledObject
{
  volatile ObjectPool oPool;
  volatile boolean oUsed;

  /**
  * Constructor for objects to be pooled.
  *
  * @param caller ObjectPool pooling this structure
  */
  public PooledObject(ObjectPool caller)
  {
    oPool = caller;
    oUsed = false;
  }

  /**
  * Initialization before object returned to pool.
  *
  */
  public abstract void poolInit();

  /**
  * Free the object and objects belonging to this object (it will be re-created later)
  *
  */
  public abstract void poolFree();

  /**
  * Called to return object to ObjectPool object came from.
  *
  *
  */
  public void poolReturn()
  {
    // Only an object marked in use goes back to its pool; otherwise nothing happens.
    if (oUsed) {
      oPool.release(this);
    }
  }

  /**
  * Returns the object to its pool, or releases it from the pool if reAdd is false.
  *
  *
  */
  public void poolReturn(boolean reAdd)
  {
    if (reAdd) {
      poolReturn();
    } else
      poolRelease();
  }

  /**
  * Releases from being part of pool - non-regenerating
  *
  */
  public void poolRelease()
  {
    // poolFree runs while oPool is still set; clearing oPool and oUsed afterwards makes a second
    // call, including from finalize, do nothing.
    if (oUsed) {
      poolFree();
      oPool.release();
      oPool = null;
      oUsed = false;
    }
  }

  /**
  * Finalize - just in case - not a good thing to use for this.
  *
  */
  @Override
  protected void finalize() throws Throwable
  {
    poolRelease();
    super.finalize();
  }
}
