package com.norlelix.transport.test;

public class MockXmlRepresentationTest {
}
