/*
 * Empty result type with no fields or methods; it carries no data.
 */
package com.amazonaws.services.s3.model;

public class SetBucketInventoryConfigurationResult
{
}
