/*
 * Gives storage code a local name for the shared file store.
 */
package com.dortano.core.storage

typealias FileStore = com.dortano.core.files.FileStore
