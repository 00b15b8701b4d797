/*
 * Base of a scene tree kept as singly linked lists: each node points to its first child and next
 * sibling, and children are drawn after their parent in list order. paint walks the tree with
 * accumulated offsets, calling drawSelf and then updateSelf, so subclasses advance their fade
 * counters once per paint. Moves and fades are plain fields: startMove and the startFade methods
 * seed them, and stepMove and each subclass's updateSelf consume them.
 */
package game;

import com.nttdocomo.ui.Graphics;

public abstract class Node
{
  protected Node    parent      = null;
  protected Node    firstChild  = null;
  private   Node    nextSibling = null;
  protected boolean visible     = true;
  public    int     positionX   = 0;
  public    int     positionY   = 0;
  private   int     moveStartX;
  private   int     moveStartY;
  private   int     moveTargetX;
  private   int     moveTargetY;
  private   int     moveDuration;
  private   int     moveElapsed;
  public    int     alpha;
  public    int     fadeState;
  public    int     fadeElapsed;
  public    int     fadeDuration;

  public final boolean isVisible()
  {
    return visible;
  }

  public final void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public abstract int getWidth();

  public abstract int getHeight();

  public final void setPosition(int x, int y)
  {
    positionX = x;
    positionY = y;
  }

  public final boolean addChild(Node child)
  {
    if (child.parent != null) {
      // Detaching first keeps a node in one list only; re-adding it to the same parent moves it to
      // the end.
      child.detach();
    }
    if (firstChild == null) {
      firstChild = child;
    }
    else {
      Node node;
      node = firstChild;
      // Appending walks the whole list, so the cost grows with the number of children.
      while (node.nextSibling != null) {
        node = node.nextSibling;
      }
      node.nextSibling = child;
    }
    child.parent = this;
    child.nextSibling = null;
    // Never fails, so addChildAt always sets the position.
    return true;
  }

  public final boolean addChildAt(Node child, int x, int y)
  {
    boolean added;
    added = addChild(child);
    if (added) {
      child.setPosition(x, y);
    }
    return added;
  }

  public final boolean removeChild(Node node)
  {
    Node cursor;
    Node previous;
    boolean found;

    found = false;
    cursor = firstChild;
    previous = null;
    while (cursor != null) {
      if (cursor == node) {
        found = true;
        break;
      }
      previous = cursor;
      cursor = cursor.nextSibling;
    }
    if (found) {
      if (firstChild == node) {
        firstChild = node.nextSibling;
      }
      else {
        // previous is non-null here because the node was found after at least one earlier sibling.
        previous.nextSibling = node.nextSibling;
      }
      node.parent = null;
      node.nextSibling = null;
    }
    return found;
  }

  public final boolean detach()
  {
    return parent == null ? false : parent.removeChild(this);
  }

  // index counts from the end of the list; a negative index counts from the front
  public final boolean moveChild(Node node, int index)
  {
    Node next;
    int targetIndex;
    int count;
    Node target;
    Node previous;

    targetIndex = -1;
    count = 0;
    previous = null;
    target = null;
    next = firstChild;
    while (next != null) {
      if (next == node) {
        targetIndex = count;
        target = previous;
      }
      else {
        count++;
      }
      previous = next;
      next = next.nextSibling;
    }
    // count is the number of other children; the result is false when node is not a child or is
    // the only one.
    if (targetIndex < 0 || count == 0) {
      return false;
    }
    if (target == null) {
      firstChild = node.nextSibling;
    }
    else {
      target.nextSibling = node.nextSibling;
    }
    node.nextSibling = null;
    // Example with count 3 (four children): index 0 puts the node last, 1 at position 2, 5 clamps
    // to 0; index -1 gives 0, -3 gives 2, -9 clamps to 3.
    if (index < 0) {
      if ((index = -1 - index) > count) {
        index = count;
      }
    }
    else {
      index = count - index;
      if (index < 0) {
        index = 0;
      }
    }
    if (index == 0) {
      node.nextSibling = firstChild;
      firstChild = node;
    }
    else {
      next = firstChild;
      int i = 1;
      // Walks to the index-th node, counting from 1, and links the moved node after it, so it
      // lands at zero-based position index.
      while (i < index) {
        next = next.nextSibling;
        i++;
      }
      node.nextSibling = next.nextSibling;
      next.nextSibling = node;
    }
    return true;
  }

  public final void removeAll()
  {
    Node node;
    node = firstChild;
    while (node != null) {
      Node nextNode;
      nextNode = node.nextSibling;
      // Recurses first, so the whole subtree is unlinked, not just the direct children.
      node.removeAll();
      node.parent = null;
      node.nextSibling = null;
      node = nextNode;
    }
    firstChild = null;
  }

  public final void paint(Graphics g, int ox, int oy)
  {
    Node node;
    if (visible) {
      drawSelf(g, ox, oy);
      node = firstChild;
      while (node != null) {
        // Children are positioned relative to this node: a parent at (10, 5) painted at origin 0,
        // 0 draws a child at (3, 3) at (13, 8).
        node.paint(g, ox + positionX, oy + positionY);
        node = node.nextSibling;
      }
    }
    // Updates run even when invisible, so fades advance while hidden. When this node is visible,
    // each child's own paint runs its updateSelf, so direct children are updated here only when
    // hidden, once per call either way.
    updateSelf(g);
    if (!visible) {
      node = firstChild;
      while (node != null) {
        node.updateSelf(g);
        node = node.nextSibling;
      }
    }
  }

  protected abstract void drawSelf(Graphics g, int ox, int oy);

  protected abstract void updateSelf(Graphics g);

  public final void startMove(int x, int y, int duration)
  {
    moveStartX = positionX;
    moveStartY = positionY;
    moveTargetX = x;
    moveTargetY = y;
    moveElapsed = 0;
    moveDuration = duration;
  }

  public final boolean stepMove()
  {
    // Duration 0 returns true before any division; start 0, target 100, duration 4 steps 25, 50,
    // 75, 100, and the fifth call returns true.
    if (moveElapsed >= moveDuration) {
      return true;
    }
    moveElapsed++;
    positionX = (moveStartX * (moveDuration - moveElapsed) + moveTargetX
        * moveElapsed) / moveDuration;
    positionY = (moveStartY * (moveDuration - moveElapsed) + moveTargetY
        * moveElapsed) / moveDuration;
    return false;
  }

  /**
   * Overridden by the sprite types to push the alpha into their images.
   */
  public void setAlpha(int alpha)
  {
    this.alpha = alpha;
  }

  public final void startFade(int direction)
  {
    startFadeTimed(direction, 10);
  }

  // direction 0 sets fade state 1, any other value sets fade state 3
  public final void startFadeTimed(int direction, int duration)
  {
    if (duration < 1) {
      // A non-positive duration falls back to 10 here but to 1 in startFadeRecursiveTimed.
      duration = 10;
    }
    if (direction == 0) {
      fadeState = 1;
    }
    else {
      fadeState = 3;
    }
    fadeElapsed = 0;
    fadeDuration = duration;
  }

  public final void startFadeRecursive(int direction)
  {
    startFadeRecursiveTimed(direction, 10);
  }

  public final void startFadeRecursiveTimed(int direction, int duration)
  {
    if (duration < 1) {
      duration = 1;
    }
    if (direction == 0) {
      fadeState = 1;
    }
    else {
      fadeState = 3;
    }
    fadeElapsed = 0;
    fadeDuration = duration;
    applyFadeToChildren(fadeState, fadeElapsed, fadeDuration);
  }

  public final void applyFadeToChildren(int state, int elapsed, int duration)
  {
    Node node;
    node = firstChild;
    while (node != null) {
      node.fadeState = state;
      node.fadeElapsed = elapsed;
      node.fadeDuration = duration;
      node = node.nextSibling;
    }
  }
}
