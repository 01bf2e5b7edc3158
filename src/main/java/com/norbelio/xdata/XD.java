package com.norbelio.xdata;

/**
 * The newer XD tree structure used by XDS services in place of XML documents. No part of its
 * content is used in this tree; it is passed around only as a value.
 */
public class XD
{
}
