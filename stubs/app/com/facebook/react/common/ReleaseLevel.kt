// Stand-in for the React Native runtime: which feature flags a release gets.
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
