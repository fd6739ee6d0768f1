// Stand-ins for the tracker service's types that TrackerManager keeps in its fields; the service
// itself cannot be had here, and TrackerManager calls none of their members.
package com.ralvelio;

interface Uploader {
}

interface Requester {
}

interface ResponseHandler {
}

interface SessionConfig {
}

interface StatsConfig {
}

interface Reporter {
}
